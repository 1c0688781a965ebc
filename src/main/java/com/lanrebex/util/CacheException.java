package com.lanrebex.util;

/**
 * Checked exception that Cache implementations throw to report their failures.
 */
public class CacheException extends Exception{
	//when a 3rd party cache causes lanrebex to fail
	public CacheException(String msg){ super(msg); }
}
