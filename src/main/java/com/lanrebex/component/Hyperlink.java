/*
 * Wraps a link element, keeping its href and following it by having the user agent visit that
 * href.
 */
package com.lanrebex.component;

import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.NodeNotFound;
import com.lanrebex.ResponseException;
import com.lanrebex.UserAgent;

public class Hyperlink {
	public Element element;
	private UserAgent userAgent;
	private String href;
	public Hyperlink(Element aElement, UserAgent aUserAgent) throws NodeNotFound {
		userAgent = aUserAgent;
		element=aElement;
		// The href is read once here, so later changes to the element's attribute don't affect
		// getHref or follow.
		href=element.getAt("href");
	}
	public Element getElement(){
		return element;
	}
	public String getHref() {
		return href;
	}
	public Document follow() throws ResponseException{
		// The href is handed to visit exactly as read from the attribute.
		return userAgent.visit(href);
	}
}
