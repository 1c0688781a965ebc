/*
 * Reset field that adds no parameters when its form is submitted; the caller supplies its type
 * code.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

final class ResetInput extends FormComponent {
	public ResetInput(Element element, short type) {
		super(element, type);
	}
	@Override
	final void addParams(short requestType, MultiMap<String, String> params) {
	}
}
