/*
 * Parent of the not-found errors; as a SearchException it is checked.
 */
package com.lanrebex;

/**
 * Thrown when a search finds nothing.
 */
public class NotFound extends SearchException {
	public NotFound(String message) { super(message); }
}
