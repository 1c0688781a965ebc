/*
 * Form field that holds one string value, read from its value attribute, adds it as a parameter,
 * and can step through a list of candidate values.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.NodeNotFound;
import com.lanrebex.util.MultiMap;

import java.net.URLEncoder;

class ValueInput extends FormComponent implements PermutableComponent {
	String value;
	private int index=0;
	public ValueInput(Element element,short type) {
		super(element,type);
		try{
			// If getAt throws NodeNotFound, value stays null for subclasses to default.
			value=element.getAt("value");
		}catch (NodeNotFound e){
		}
	}

	@Override
	void addParams(short requestType, MultiMap<String, String> params) {
		if (name != null && !name.equals("")){
			// multipart submissions send the raw value, others send it URL-encoded
			if (requestType==10)
				params.put(name, value);
			else
				params.put(name, value==null?null:URLEncoder.encode(value));
		}
	}
	@Override
	public int count(Object[] values) {
		if (values!=null)
			return values.length;
		// -1 when no values are given.
		return -1;
	}
	@Override
	public void next(Object[] values) {
		if (values!=null && values.length>0){
			// index is kept between calls and wraps to 0 after the last entry, so {a,b,c} yields
			// a, b, c, a.
			value=values[index].toString();
			if (index==values.length-1)
				index=0;
			else
				index++;
		}
	}

}
