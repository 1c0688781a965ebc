/*
 * Answers DomBuilder's two tag questions from fixed tables, comparing names case-insensitively:
 * void elements are self-closing, and canContain returns false when a new start tag must first
 * close the open element.
 */
package com.lanrebex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * HTML's tag rules in their plain form: void elements close themselves, and a start tag that
 * implicitly closes the open element is not contained by it.
 */
final class HtmlTagRules implements FilterWrapper {

	/**
	 * Elements that never hold content: getNesting reports them SELF_CLOSING and canContain gives
	 * them no child.
	 */
	private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList(
			"area", "base", "br", "col", "embed", "hr", "img", "input", "keygen", "link", "meta",
			"param", "source", "track", "wbr"));

	// block elements whose start tag closes an open p
	private static final Set<String> CLOSES_P = new HashSet<String>(Arrays.asList(
			"address", "article", "aside", "blockquote", "details", "dialog", "div", "dl", "fieldset",
			"figcaption", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header",
			"hgroup", "hr", "main", "menu", "nav", "ol", "p", "pre", "section", "table", "ul"));

	/**
	 * What head may contain; any other start tag inside head gets false from canContain.
	 */
	private static final Set<String> HEAD_CONTENT = new HashSet<String>(Arrays.asList(
			"base", "link", "meta", "noscript", "script", "style", "template", "title"));

	public NestingResult getNesting(String tagName) {
		return VOID_ELEMENTS.contains(tagName.toLowerCase()) ? NestingResult.SELF_CLOSING : NestingResult.CONTAINER;
	}

	/**
	 * Returns true unless a rule below matches; for example an open td meeting a new tr gives
	 * false, so the cell closes first.
	 */
	public boolean canContain(String parentName, String childName) {
		String parent = parentName.toLowerCase();
		String child = childName.toLowerCase();
		if (VOID_ELEMENTS.contains(parent))
			return false;
		// p closes on any block in CLOSES_P, another p included.
		if (parent.equals("p"))
			return !CLOSES_P.contains(child);
		if (parent.equals("li"))
			return !child.equals("li");
		if (parent.equals("dt") || parent.equals("dd"))
			return !(child.equals("dt") || child.equals("dd"));
		if (parent.equals("option"))
			return !child.equals("option");
		if (parent.equals("td") || parent.equals("th"))
			return !(child.equals("td") || child.equals("th") || child.equals("tr"));
		if (parent.equals("tr"))
			return !child.equals("tr");
		if (parent.equals("a"))
			return !child.equals("a");
		if (parent.equals("head"))
			return HEAD_CONTENT.contains(child);
		return true;
	}
}
