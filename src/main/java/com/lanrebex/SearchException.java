/*
 * Common checked parent of NotFound and MultipleFound, so one catch covers both.
 */
package com.lanrebex;

/**
 * Checked exception for a search that did not find exactly what was asked for.
 */
public class SearchException extends Exception {
	public SearchException(String message) { super(message); }
}
