package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NodeNotFound;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

class TextComponent extends Component implements PermutableComponent {

	String value;
	
	// position of the next permutation used by nextState
	private int index;
	
	public TextComponent(Element element, short type) {
		super(element, type);	
		index = 0;
		
		// we might not find a value if element does not have one
		try {
			value = element.getAt("value");
		} catch (NodeNotFound nnf) {}
	}
	
	@Override
	void addParams(MultiMap<String, String> params) {
		if (name != null && !name.equals("")) {
			// The value is URL-encoded here; a missing value attribute is put as null.
			params.put(name, value == null ? null : URLEncoder.encode(value));
		}
	}

	@Override
	public int getStateCount(Object[] permutations) {
		if (permutations != null)
			return permutations.length;
		else {
			// Returning -1 for no permutations makes a caller's state loop run zero times.
			return -1;
		}
	}

	// go through permutations in cycle
	@Override
	public void nextState(Object[] permutations) {
		if (permutations != null && permutations.length > 0) {
			// With three permutations, successive calls set items 0, 1, 2, then 0 again.
			value = permutations[index].toString();
			if (index == permutations.length - 1) {
				index = 0;
			} else {
				index++;
			}
		}
	}
}
