/*
 * Keeps the user name and password entered for one protected directory and turns them into a Basic
 * authorization token.
 */
package com.lanrebex;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * A user name and password for the protected directory they were given for.
 */
final class BasicCredentials {
	private String userName;
	private String password;
	private ProtectedDir protectedDir;

	public BasicCredentials(String userName, String password, ProtectedDir protectedDir) {
		this.userName = userName;
		this.password = password;
		this.protectedDir = protectedDir;
	}

	/**
	 * The value that follows "Basic " in the Authorization header.
	 */
	public final String getCredentials() {
		// user:password is turned into UTF-8 bytes, then Base64; a null part appears as the text
		// null.
		return Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(Charset.forName("UTF-8")));
	}

	public final ProtectedDir getProtectedDir() {
		return protectedDir;
	}
}
