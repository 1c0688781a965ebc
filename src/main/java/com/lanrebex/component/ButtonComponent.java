/*
 * Wraps a form button element as kind 10; addParams is overridden so a button adds no request
 * parameters.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

final class ButtonComponent extends FormComponent{	
	
	public ButtonComponent(Element element){
		super(element, (short) 10);
	}
	
	//does nothing - not a parameter pair
	@Override
	final void addParams(short parseType, MultiMap<String, String> postMap) {
		return;
	}

	
}
