package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NodeNotFound;
import com.lanrebex.util.MultiMap;

/**
 * Base wrapper for one form element. It records the kind code passed by the subclass and the
 * element's name attribute, which subclasses read when adding parameters.
 */
abstract class FormComponent {
	
	/*
	 * wraps around each element of the html form.
	 * it may use the element like a checkbox, input, selection list, etc.
	 * the input can be looked at like a permutatable component.
	 */
	public Element element;
	String name;
	private short kind;
	
	public FormComponent(Element element, short kind){
		this.element = element;
		this.kind = kind;
		
		// name stays null when the element has no name attribute. Subclasses then add no
		// parameter.
		try{ name = element.getAt("name"); } catch(NodeNotFound nnf){}
	}
	
	public final short getKind() { return kind; }

	/*
	 * this method adds all html form parameters for this component to the
	 * map argument.
	 * 
	 * type 10 adds the raw values, any other type adds url-encoded values.
	 *  
	 *  select lists contain multiple selectable options. 
	 *  
	 *  selections are either add them all, or add the first 
	 *  option that was selected.
	 */
	abstract void addParams(short type, MultiMap<String, String> paramMap);
}
