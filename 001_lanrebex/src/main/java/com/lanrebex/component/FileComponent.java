package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

final class FileComponent extends Component {

	// file inputs contribute no params
	
	public FileComponent(Element element) {
		super(element, (short) 10);
	}

	/**
	 * Adds nothing to params, so no file content is submitted from here.
	 */
	@Override
	// do nothing
	final void addParams(MultiMap<String, String> params) {}
}
