package com.lanrebex.util;

/**
 * Pluggable page cache keyed by url. Every operation may fail with the checked CacheException.
 */
public interface Cache {
	/*
	 * Interface for simple 3rd party cache. Allows key => String value caching
	 */
	
	abstract public void clear() throws CacheException;
	
	//add/replace page content for given url (as key)
	abstract public void put(String url, String content) throws CacheException;
	
	//returns the cached page content for the given url
	abstract public String get(String url) throws CacheException;
}
