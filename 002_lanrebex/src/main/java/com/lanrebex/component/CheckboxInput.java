package com.lanrebex.component;

import com.lanrebex.Element;

final class CheckboxInput extends ValueInput implements PermutableComponent {
	private boolean checked;
	public CheckboxInput(Element element) {
		super(element, (short) 5);
		checked=element.hasKeyword("checked");
		// A checkbox with no value attribute submits "on".
		if (value==null)
			value="on";
	}
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
	/**
	 * Always two states, checked or not; the values array is ignored.
	 */
	@Override
	public final int valueCount(Object[] values) {
		return 2;
	}
	@Override
	public final void nextValue(Object[] values) {
		if (checked)
			checked=false;
		else
			checked=true;
	}
}
