/*
 * Represents one option of a select list, taking its value from the value attribute or else its
 * trimmed inner text, and its starting selection from the selected keyword.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NodeNotFound;

final class SelectOption {
	public Element element;
	boolean selected;
	String value = null;
	private SelectComponent select;
	
	public SelectOption(Element option, SelectComponent select){
		this.select = select;  
		element = option;
		selected = element.hasKeyword("selected");
		
		try{
			value = element.getAt("value");
		}catch(NodeNotFound nnf){}
		
		if(value == null){
			value = element.innerText().trim();
		}
	}
	
	public final void setSelected(boolean selected){
		this.selected = selected;
		
		//deselect all the other options of a single-choice select when selecting this one
		if(selected && select != null && !select.multiple){
			for(int i = 0; i < select.options.length; i++){
				SelectOption o = select.options[i];
				if(o != this){
					// The call passes false, so the inner call only clears that option's flag and
					// never loops over the options again.
					o.setSelected(false);
				}
			}
		}
	}
	
	@Override
	public final String toString(){
		return value;
	}
	
}
