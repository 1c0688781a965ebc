package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

final class CheckboxComponent extends TextComponent implements PermutableComponent {

	private boolean checked;

	public CheckboxComponent(Element element) {
		super(element, (short) 5);
		checked = element.hasKeyword("checked");
		
		// if no value was found use default value ("on"): <input type='checkbox' name='x' checked>
		if (value == null) {
			value = "on";
		}
	}
	
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	final void addParams(MultiMap<String, String> params) {
		// A checkbox with no name or an empty name never adds a param; a named one adds its value
		// only while checked.
		if (name != null && !name.equals("")) {
			if (checked) {
				params.put(name, value == null ? null : URLEncoder.encode(value));
			}
		}
	}

	@Override
	public final int getStateCount(Object[] permutations) {
		// Always two states, checked and unchecked, whatever permutations are passed.
		return 2;
	}

	@Override
	public final void nextState(Object[] permutations) {
		// This toggles, so two calls bring the checkbox back to where it started.
		if (checked) {
			setChecked(false);
		} else {
			setChecked(true);
		}
	}
}
