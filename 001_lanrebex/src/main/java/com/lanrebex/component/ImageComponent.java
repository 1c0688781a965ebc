package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

final class ImageComponent extends Component {

	// image inputs contribute no params
	
	public ImageComponent(Element element) {
		super(element, (short) 9);
	}

	/**
	 * Adds nothing to params, even when the element has a name.
	 */
	@Override
	// do nothing
	final void addParams(MultiMap<String, String> params) {}
}
