/*
 * HtmlTagRules returns SELF_CLOSING only for void elements, CONTAINER for everything else.
 */
package com.lanrebex;

/**
 * How a tag nests, as the tag rules tell DomBuilder: a self-closing tag holds nothing.
 */
enum NestingResult {
	SELF_CLOSING, CONTAINER
}
