/*
 * Signals a search that wanted one match but found several.
 */
package com.lanrebex;

/**
 * Thrown when a search that needs one match finds several.
 */
public class MultipleFound extends SearchException {
	public MultipleFound(String message) { super(message); }
}
