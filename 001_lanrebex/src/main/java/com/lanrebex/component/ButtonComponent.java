package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

final class ButtonComponent extends Component {
	
	/* button buttons, when clicked, have no value to come off as a param.
	 * they simply submit the form.
	 */
	
	public ButtonComponent(Element element, short type) {
		// The name is still read by the base constructor, but a button never puts it in params.
		super(element, type);
	}

	@Override
	// do nothing
	final void addParams(MultiMap<String, String> params) {}
}
