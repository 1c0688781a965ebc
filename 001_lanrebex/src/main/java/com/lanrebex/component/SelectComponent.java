package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;
import java.util.List;

final class SelectComponent extends Component implements PermutableComponent {

	/**
	 * One OptionComponent per option element, in the order findEach returns them.
	 */
	public OptionComponent[] options;
	boolean multiple;
	
	// index of the option that the next nextState call selects
	private int selectedIndex;
	
	public SelectComponent(Element element) {
		super(element, (short) 12);
		
		selectedIndex = 0;
		
		multiple = element.hasKeyword("multiple");
		
		List<Element> all = element.findEach("option").toList();
		options = new OptionComponent[all.size()];
		for (int i = 0; i < options.length; i++) {
			options[i] = new OptionComponent(all.get(i), this);
		}
	}
	
	@Override
	final void addParams(MultiMap<String, String> params) {
		// A select with no options adds nothing, even when it has a name.
		if (name != null && !name.equals("") && options.length > 0) {
			// Every selected option adds its own pair under the same name; with none selected,
			// nothing is added.
			if (multiple) { // there may be more than one
				for (int i = 0; i < options.length; i++) {
					String optionValue = options[i].value;
					if (options[i].selected) {
						params.put(name, optionValue == null ? null : URLEncoder.encode(optionValue));
					}
				}
			} else { // there can be only one
				// if no option is selected pick first option: 
				// <select name='x'> <option>valid</option> <option>valid</option> the first one is the default
				String value = options[0].value;
				for (int i = 0; i < options.length; i++) {
					if (options[i].selected) {
						value = options[i].value; // stop at the first selected option
						break;
					}
				}
				params.put(name, value == null ? null : URLEncoder.encode(value));
			}
		}
	}
	

	@Override
	public final int getStateCount(Object[] permutations) {
		// One state per option, so zero options means a caller's state loop does not run.
		return options.length;
	}
	
	@Override
	public final void nextState(Object[] permutations) {
		if (options.length > 0) {
			// Options are selected in turn and wrap around; with three options, calls select 0, 1,
			// 2, then 0.
			OptionComponent selected = options[selectedIndex];
			selected.setSelected(true);
			
			if (multiple) {
				for (int i = 0; i < options.length; i++) {
					OptionComponent option = options[i];
					if (option != selected) {
						option.setSelected(false);
					}
				}
			}
			
			if (selectedIndex == options.length - 1) { // wrap around
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}
		}
	}
}
