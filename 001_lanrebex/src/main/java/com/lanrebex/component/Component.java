package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NodeNotFound;
import com.lanrebex.util.MultiMap;

abstract class Component {

	public Element element;
	private short type;
	/**
	 * This is null when the element has no name attribute, and every subclass then adds no params.
	 */
	String name;
	
	public Component(Element element, short type) {
		this.element = element;
		this.type = type;
		
		// we might not find a name if element does not have one
		try {
			name = element.getAt("name");
		} catch (NodeNotFound nnf) {}
	}
	
	public final short getType() {
		return type;
	}
	
	abstract void addParams(MultiMap<String, String> params);
}
