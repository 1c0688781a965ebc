package com.lanrebex;

/**
 * A class that represents the text of a document.
 * */
public class Text extends Node {

    private String value;

    /**
     * Constructs a new Text instance.
     * @param value The value to use for this Text.
     */
    public Text(String value) {
        super(Node.TEXT_TYPE);
        // The constructor does not check for null, unlike setValue. A Text built with null returns
        // null from getValue and toString.
        this.value = value;
    }

    /**
     * Gets the value of this node.
     * @return The value of this node.
     */
    public String getValue() {
        return (value);
    }

    /**
     * Sets the value for this instance.
     * @param value The value to use.
     */
    public void setValue(String value) {
        if (value == null) {
            throw new RuntimeException("Text.setValue; null parameter; textValue: " + value);
        }
        this.value = value;
    }

    /**
     * Gets a string representation for this object, preserving the format of the original document.
     * @return The string representation of this object.
     */
    public String toString() {

        return (getValue());
    }

    /**
     *  Gets the XML of this object.
     *
     * @return The XML of this object.
     */
    String toXMLString() {
        // The raw value is returned with no character escaping.
        return(toString());
    }
}
