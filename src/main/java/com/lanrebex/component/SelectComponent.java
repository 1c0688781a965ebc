package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;
import java.util.List;

/**
 * Select list with kind 12. Options are built once from the element's option children in document
 * order.
 */
final class SelectComponent extends FormComponent implements PermutableComponent{
	
	public SelectComponent(Element e){
		super(e, (short) 12);
		
		multiple = e.hasKeyword("multiple");
		
		List<Element> options = e.findEach("option").toList();
		this.options = new SelectOption[options.size()];
		for(int i = 0; i < this.options.length; i++)
			this.options[i] = new SelectOption(options.get(i), this);
	}

	/**
	 * Only index has an initializer. Instance initializers run before the constructor body
	 * whatever their position, so the values assigned to multiple and options in the constructor
	 * stay.
	 */
	boolean multiple;
	public SelectOption[] options;
	private int index = 0;
	
	@Override
	final void addParams(short type, MultiMap<String, String> postMap){
		//return-fail if name-attr isn't set or no options are provided
		if(name == null || name.equals("") || options.length <= 0)
			return;
		
		String val;
		// A multiple select adds one entry per selected option under the same name. If none is
		// selected, it adds nothing.
		if(multiple){
			for(int i = 0; i < options.length; i++){
				val = options[i].value;
				
				//add all selected parameters if multiple
				if(options[i].selected){
					if(type == 10)
						postMap.put(name, val);
					else
						postMap.put(name, val == null ? null : URLEncoder.encode(val));
				}
			}
		}else{
			//pick only the first selected value
			val = null;
			boolean found = false;
			for(int i = 0; i < options.length; i++){
				
				//multiple = false, only add 1st found SelectOption
				if(options[i].selected){
					val = options[i].value;
					found = true;
					break;
				}
			}
			//try the default selection if we never found one
			if(!found)
				//choose first one by default
				val = options[0].value;
			
			//add parameter we've found
			if(type == 10)
				postMap.put(name, val);
			else
				postMap.put(name, val == null ? null : URLEncoder.encode(val));
		}
	}
	
	@Override
	public final int count(Object[] input) {
		return options.length;
	}

	@Override
	public final void next(Object[] input) {
		if(options.length > 0){
			SelectOption opt = options[index];
			opt.setSelected(true);
			
			//deselect all other options
			if(multiple){
				for(int i = 0; i < options.length; i++){
					SelectOption o = options[i];
					if(o != opt)
						o.setSelected(false);
				}
			}
			
			// Cycle through the options. With 3 options, index goes 0, 1, 2, 0.
			if(index == options.length-1)
				index = 0;
			else
				index++;
		}
	}

}
