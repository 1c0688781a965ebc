/*
 * A narrower NotFound, so handlers for NotFound or SearchException also catch it.
 */
package com.lanrebex;

/**
 * Thrown when no node of the tree matches a search.
 */
public class NodeNotFound extends NotFound {
	public NodeNotFound(String message) { super(message); }
}
