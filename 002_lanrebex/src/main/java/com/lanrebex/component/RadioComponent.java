package com.lanrebex.component;

import com.lanrebex.Element;

/**
 * Radio button with kind 3. The group it belongs to is given at construction and can be null.
 */
final class RadioComponent extends ValueInput{
	
	private RadioGroup group;
	
	public RadioComponent(Element element, RadioGroup group){
		super(element, (short) 3);
		this.group = group;
		this.element.hasKeyword("checked");
	}
	
	public final RadioGroup getGroup(){ return group; }
	
	public final void setChecked(boolean checked){
		//uncheck all the other radio buttons when checking this one
		if(checked && group != null){
			// The group holds only RadioComponents, so this cast holds for every member.
			for(int i = 0; i < group.size(); i++){
				RadioComponent o = (RadioComponent) group.get(i);
				if(o != this)
					o.setChecked(false);
			}
		}
	}
	
}
