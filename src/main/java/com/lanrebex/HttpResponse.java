/*
 * Carries the request URL, status code, status message and headers of one response; only the URL
 * is set at construction, the rest come through setters and stay zero, null or false until then.
 */
package com.lanrebex;

import com.lanrebex.util.MultiMap;

/**
 * The status line and headers of a response. success is set true only when the page came from
 * the Cache.
 */
public class HttpResponse {
	private String requestUrl;
	private int statusCode;
	private String statusMessage;
	private MultiMap<String, String> headers;
	private boolean success;

	public HttpResponse(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * Zero until setStatusCode is called.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Null until setHeaders is called.
	 */
	public MultiMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(MultiMap<String, String> headers) {
		this.headers = headers;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
