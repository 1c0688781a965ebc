/*
 * Holds the radio buttons of one group; each next call checks the button at the current index,
 * which unchecks the others, then advances and wraps to the first.
 */
package com.lanrebex.component;

import java.util.ArrayList;

final class RadioGroup extends ArrayList implements PermutableComponent{

	private int index = 0;
	
	public RadioGroup(){}
	
	@Override
	public final int count(Object[] input) {
		return size();
	}

	@Override
	public final void next(Object[] input) {
		if(size() > 0){
			RadioComponent c = (RadioComponent) get(index);
			c.setChecked(true);
			if(index == size()-1)
				index = 0;
			else
				index++;
		}
	}

}
