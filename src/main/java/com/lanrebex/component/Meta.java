/*
 * Reads a meta element and, when its http-equiv equals refresh in any letter case, parses its
 * content into a redirect URL and delay, which follow can then visit.
 */
package com.lanrebex.component;

import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.ResponseException;

public class Meta {
	private Element element;
	private Document document;
	private String redirectUrl=null;
	private long redirectDelay=-1;
	private boolean redirectFlag=false;
	public Meta(Element aElement, Document aDocument) {
		element=aElement;
		document=aDocument;
		if (element.getAttx("http-equiv").equalsIgnoreCase("refresh")){
			String value=element.getAttx("content");
			int semicolon=value.indexOf(';');
			// For "5; url='next.html'" the ';' is at 1 and the '=' at 6, giving URL next.html once
			// the quotes are removed, and delay 5. Both marks must be present, with at least one
			// char after the first '='.
			int equalsSign=value.indexOf('=');
			if (semicolon!=-1 && equalsSign!=-1 && value.length()>equalsSign+1 ){
				redirectFlag=true;
				String url=value.substring(equalsSign+1).trim();
				boolean singleQuoted=(url.startsWith("'") && url.endsWith("'")),doubleQuoted=(url.startsWith("\"") && url.endsWith("\""));
				if (!(singleQuoted || doubleQuoted)){
					redirectUrl=url;
				}else{
					redirectUrl=url.substring(1,url.length()-1);
				}
				try{
					// A delay that doesn't parse leaves redirectDelay at -1, while the redirect
					// still counts.
					redirectDelay=Long.parseLong(value.substring(0,semicolon).trim());
				}catch (Exception e){}
			}
		}
	}
	public Element getElement(){
		return element;
	}

	public boolean redirects(){
		return redirectFlag; 
	}
	public String getRedirectUrl(){
		return redirectUrl;
	}
	public long getRedirectDelay(){
		return redirectDelay;
	}
	public Document follow(int levelReq) throws ResponseException{
		if (redirectFlag){
			// Passes levelReq+1 on to visit; with no parsed refresh the method returns null.
			return document.getUserAgent().visit(redirectUrl, levelReq+1);
		}
		return null;
	}

}
