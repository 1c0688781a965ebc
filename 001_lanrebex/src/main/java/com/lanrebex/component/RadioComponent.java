package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

final class RadioComponent extends TextComponent {

	private RadioGroup group;
	private boolean checked;

	public RadioComponent(Element element, RadioGroup radioGroup) {
		super(element, (short) 3);
		this.group = radioGroup;
		checked = element.hasKeyword("checked");
	}
	
	public final RadioGroup getGroup() {
		return group;
	}
	
	/**
	 * Checking one radio unchecks every other member of its group; unchecking changes only this
	 * one.
	 */
	public final void setChecked(boolean checked) {
		this.checked = checked;
		if (checked && group != null) {
			for (int i = 0; i < group.size(); i++) {
				RadioComponent other = group.get(i);
				if (other != this) {
					other.setChecked(false);
				}
			}
		}
	}
	
	@Override
	final void addParams(MultiMap<String, String> params) {
		if (name != null && !name.equals("")) {
			// Only a checked radio adds its value under the shared name.
			if (checked) {
				params.put(name, value == null ? null : URLEncoder.encode(value));
			}
		}
	}
}
