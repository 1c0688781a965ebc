package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

/**
 * Radio button with kind 3. The group it belongs to is given at construction and can be null.
 */
final class RadioComponent extends ValueInput{
	
	private RadioGroup group;
	private boolean checked;
	
	public RadioComponent(Element element, RadioGroup group){
		super(element, (short) 3);
		this.group = group;
		checked = this.element.hasKeyword("checked");
	}
	
	public final RadioGroup getGroup(){ return group; }
	
	public final void setChecked(boolean checked){
		this.checked = checked;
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
	
	/**
	 * A radio button adds its value only while checked.
	 */
	@Override
	final void addParams(short requestType, MultiMap<String, String> params) {
		if (checked)
			super.addParams(requestType, params);
	}
	
}
