/*
 * Wraps a textarea whose submitted text starts as the element's inner HTML and can be replaced by
 * setHtml or by cycling caller inputs; addParams writes it raw for type 10, URL-encoded otherwise.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

final class TextAreaComponent extends FormComponent implements PermutableComponent{

	private String html;
	private int index = 0;
	
	public TextAreaComponent(Element e){
		super(e, (short) 11);
		
		html = e.innerHTML();
	}
	
	public final void setHtml(String html){
		this.html = html;
	}

	@Override
	final void addParams(short type, MultiMap<String, String> postMap){
		//return-fail if name-attr isn't set
		if(name == null || name.equals(""))
			return;
		
		if(type == 10)
			postMap.put(name, html);
		else
			postMap.put(name, html == null ? null : URLEncoder.encode(html));
	}

	@Override
	public final int count(Object[] input) {
		// A count of -1 means no input array was given.
		return input != null ? input.length : -1;
	}

	@Override
	public final void next(Object[] input) {
		if(input != null && input.length > 0){
			// Example: inputs {a, b} set html to a, then b, then a again.
			html = input[index].toString();
			if(index == input.length-1)
				index = 0;
			else
				index++;
		}
	}
	
}
