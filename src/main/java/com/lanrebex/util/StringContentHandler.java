package com.lanrebex.util;

import com.lanrebex.UserAgent;

import java.io.BufferedReader;

/**
 * Collects a whole response body into a String, which is then read back with getContent.
 */
public class StringContentHandler{
	/*
	 * content handler that reads the whole response into a string
	 */
	private String content;
	
	public void delegate(UserAgent ua, String rawUrl, int responseCode, String contentType,
			String url, String domain, String path, String fileExtension, String host,
			BufferedReader reader) throws Exception{
		StringBuffer sb = new StringBuffer();
		try{
			int n;
			// Reads one character at a time. A read error is printed and passed on, and no partial
			// content is kept. An error on close propagates.
			while ((n = reader.read()) != -1){
				sb.append((char) n);
			}
		}catch(Exception ie){
			ie.printStackTrace();
			throw ie;
		}finally{
			if(reader != null) reader.close();
		}
		this.content = sb.toString();
	}
	
	public String getContent(){ return content; }
}
