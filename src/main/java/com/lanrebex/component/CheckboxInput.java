/*
 * Checkbox form field that sends its value only while checked and, for permutation, flips between
 * checked and unchecked.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

final class CheckboxInput extends ValueInput implements PermutableComponent {
	private boolean checked;
	public CheckboxInput(Element element) {
		super(element, (short) 5);
		checked=element.hasKeyword("checked");
		// The superclass leaves value null when it can't read a value attribute, so "on" is sent
		// in that case.
		if (value==null)
			value="on";
	}
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
	/**
	 * A checkbox adds its value only while checked.
	 */
	@Override
	final void addParams(short requestType, MultiMap<String, String> params) {
		if (checked)
			super.addParams(requestType, params);
	}
	@Override
	public final int count(Object[] values) {
		// Always two states, whatever values holds; next ignores values as well.
		return 2;
	}
	@Override
	public final void next(Object[] values) {
		if (checked)
			checked=false;
		else
			checked=true;
	}
}
