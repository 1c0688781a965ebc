/*
 * Lets DomBuilder ask any rule set how a tag nests and what closes it.
 */
package com.lanrebex;

/**
 * The tag rules DomBuilder builds the tree by.
 */
interface FilterWrapper {

	NestingResult getNesting(String tagName);

	/**
	 * False where the child's start tag implicitly closes the parent.
	 */
	boolean canContain(String parentName, String childName);
}
