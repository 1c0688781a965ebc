/*
 * Holds one attribute of an element and renders it two ways: as written in the page, keeping its
 * own quotes, or for XML, where only single quotes are kept and the rest become double quotes.
 */
package com.lanrebex;

/**
 * An attribute of an element, with its name as written and its quote type: 1 unquoted or
 * valueless, 2 single quoted, 3 double quoted. A null value is an attribute without a value.
 */
public class Attribute extends Node {

	private String name;
	private String value;
	private int quoteType;

	public Attribute(Element owner, String name, String value, int quoteType) {
		super(Node.ATTRIBUTE_TYPE);
		addChildInternal(owner);
		this.name = name;
		this.value = value;
		this.quoteType = quoteType;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getQuoteType() {
		return quoteType;
	}

	/**
	 * Get the value as written in the page, with its quotes; null for an attribute without a value.
	 */
	public String getHtmlValue() {
		if (value == null)
			return null;
		if (quoteType == 2)
			return "'" + value + "'";
		if (quoteType == 3)
			return "\"" + value + "\"";
		// Quote type 1, and any other unlisted type, comes back bare.
		return value;
	}

	/**
	 * Get the value quoted for XML: single quotes where it was single quoted, else double quotes.
	 */
	public String getXmlValue() {
		// A valueless or single quoted attribute already suits XML; others are wrapped in double
		// quotes, so x=v0 becomes x="v0".
		if (value == null || quoteType == 2)
			return getHtmlValue();
		return "\"" + value + "\"";
	}

	@Override
	public String toString() {
		return (value == null ? name : name + "=" + getHtmlValue());
	}

	@Override
	String toXMLString() {
		return (value == null ? name : name + "=" + getXmlValue());
	}
}
