/*
 * Implements every callback of FilterCallback by returning true, so tags, attributes, text,
 * comments, doctypes, processing instructions and CDATA are all allowed. A subclass can override
 * single callbacks to reject just that kind of content.
 */
package com.lanrebex;

/**
 * This is an empty implementation of FilterCallback that allows everything.
 */
public class Filter implements FilterCallback {

    public boolean tagNameAllowed(String tagName) {
        return true;
    }

    public boolean attNameAllowed(String tagName, String attName) {
        return true;
    }

    public boolean attValueAllowed(String tagName, String attName, String value) {
        return true;
    }

    public boolean textAllowed(String text) {
        return true;
    }

    public boolean commentAllowed(String comment) {
        return true;
    }

    public boolean doctypeAllowed(String doctype) {
        return true;
    }

    public boolean processingInstructionAllowed(String comment) {
        return true;
    }

    public boolean cdataAllowed(String comment) {
        return true;
    }

}
