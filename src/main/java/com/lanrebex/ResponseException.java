/*
 * Reports a failed request together with the URL it was for, kept apart from the response so it is
 * known even when the response is null.
 */
package com.lanrebex;

/**
 * Thrown when a request fails: an error status or content that can't be read, with the response,
 * or a connection error, where the response is null.
 */
public class ResponseException extends Exception {
	private HttpResponse response;
	private String requestUrl;

	public ResponseException(String message, HttpResponse response, String requestUrl) {
		super(message);
		this.response = response;
		this.requestUrl = requestUrl;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public String getRequestUrl() {
		return requestUrl;
	}
}
