package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

final class TextAreaComponent extends Component implements PermutableComponent {

	private String text;
	private int index;
	
	public TextAreaComponent(Element element) {
		super(element, (short) 11);
		
		index = 0;
		
		/* text areas keep their text inside of them: 
		 * <textarea name='text_area'>some text has been placed here</textarea>.
		 * make the text init to whatever is put between the open and close tag.
		 */
		text = element.innerHTML();
	}

	public final void setText(String text) {
		this.text = text;
	}

	
	@Override
	final void addParams(MultiMap<String, String> params) {
		if (name != null && !name.equals("")) {
			// The text is URL-encoded; a null text is put as null.
			params.put(name, text == null ? null : URLEncoder.encode(text));
		
		}
	}
	
	@Override
	public final int getStateCount(Object[] permutations) {
		// Returning -1 for no permutations makes a caller's state loop run zero times.
		if (permutations != null) 
			return permutations.length;
		else
			return -1;
	}
	
	// go through permutations in cycle
	@Override
	public final void nextState(Object[] permutations) {
		if (permutations != null && permutations.length > 0) {
			// With two permutations, calls set the text to item 0, 1, 0, 1; an empty array leaves
			// the text unchanged.
			text = permutations[index].toString();
			if (index == permutations.length - 1) {
				index = 0;
			} else {
				index++;
			}
		}
	}
}
