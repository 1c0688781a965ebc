package com.lanrebex;

/**
 * This interface encapsulates a number of useful callbacks. It is implemented by the group of Filter classes
 * used to customize how Lanrebex is parsing documents.
 * 
 */
public interface FilterCallback {
    /**
     * This callback is called whenever an opening or closing tag is encountered
     *
     * @param tagName The tag (ex: <var>&lt;img ...&gt;</var> would set <var>tagName</var> to <var>img</var>)
     * @return true to (continue to) allow or false to disallow this tag
     */
    boolean tagNameAllowed(String tagName);

    /**
     * This callback is called when an attribute of an opening or closing tag is encountered
     *
     * @param tagName The tag (see above for an example)
     * @param attName The attribute if <var>attName</var> = <var>src</var> then this will allow or disallow this attribute
     * @return true to (continue to) allow or false to disallow this attribute
     */
    boolean attNameAllowed(String tagName, String attName);

    /**
     * This callback is called when an attribute value of an opening or closing tag is encountered
     *
     * @param tagName The tag (see above for an example)
     * @param attName The attribute (see above for an example)
     * @param value The value of the attribute (ex: <var>"foo.jpg"</var>). The value may be <var>null</var> if the attribute has no value such as <var>readonly</var>.
     * @return true to (continue to) allow or false to disallow this attribute value
     */
    boolean attValueAllowed(String tagName, String attName, String value);

    /**
     * This callback is called for each piece of text (which does not contain a tag or a comment)
     *
     * @param text The text
     * @return true to (continue to) allow or false to disallow this piece of text
     */
    boolean textAllowed(String text);

    /**
     * This callback is called for each comment
     *
     * @param comment The comment
     * @return true to (continue to) allow or false to disallow this comment
     */
    boolean commentAllowed(String comment);

    /**
     * This callback is called for each doctype (ex: <var>&lt;!DOCTYPE html PUBLIC ...&gt;</var> )
     *
     * @param doctype The doctype
     * @return true to (continue to) allow or false to disallow this doctype
     */
    boolean doctypeAllowed(String doctype);

    /**
     * This callback is called for each cdata. This is legal HTML but illegal XHTML (and the DOM)
     *
     * @param cdata The cdata
     *
     * @return true to (continue to) allow or false to disallow this cdata
     */
    boolean cdataAllowed(String cdata);

    /**
     * This callback is called for each processing instruction
     *
     * @param pi The processing instruction (represented as a single string such as the example: <var>&lt;?target data?&gt;</var> )
     * @return true to (continue to) allow or false to disallow this processing instruction
     */
    boolean processingInstructionAllowed(String pi);
}
