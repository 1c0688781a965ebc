package com.lanrebex;

/**
 * A class representation of a comment.
 * <P>
 * Comments include regular HTML comments of the form &lt;!--comment--&gt;, XML CDATA, document type declaration,
 * and processing instructions.
 * */

public class Comment extends Node {

    /**
     * toString and commentTypeToString recognise only these five codes; any other value makes
     * toString throw.
     */
    public static final short IRREGULAR = 0;
    public static final short CDATA = 4;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short REGULAR = 8;
    public static final short DOCTYPE = 10;
    private String text;
    private short commentType;

    /**
     * Constructs a new {@link #Comment} instance.
     * @param text The text of this comment.
     * @param commentType The type of comment: {@link #IRREGULAR}, {@link #REGULAR}, {@link #CDATA}, etc.
     */
    public Comment(String text, short commentType) {
        // Every Comment has the node type Node.COMMENT_TYPE. commentType is stored without a
        // check, so an unknown code only fails later, in toString.
        super(Node.COMMENT_TYPE);
        this.commentType = commentType;
        this.text = text;
    }

    /**
     * Gets the type of comment represented.
     * @return The comment type.
     */
    public short getCommentType() {
        return (commentType);
    }

    /**
     * Sets the text of this comment.
     *
     * @param text The text to be assigned to this comment.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gets the text of this comment.
     *
     * @return The text of this comment.
     */
    public String getText() {
        return (text);
    }

    /**
     * Gets the type of comment represented by this Comment instance.
     *
     * @param commentType The type of comment.
     * @return The String representing the type of comment represented by this instance.
     */
    public static String commentTypeToString(short commentType) {
        switch (commentType) {
            case REGULAR:
                return ("REGULAR");
            case IRREGULAR:
                return ("IRREGULAR");
            case CDATA:
                return ("CDATA");
            case PROCESSING_INSTRUCTION:
                return ("PROCESSING_INSTRUCTION");
            case DOCTYPE:
                return ("DOCTYPE");
            default:
                // Unknown codes print as their number, so 3 gives "3".
                return ("" + commentType);
        }
    }

    /**
     * Gets a string representation of this Comment instance, preserving the format of the original document.
     *
     * @return The String representation of this Comment instance.
     */
    public String toString() {

        // text is stored without its delimiters, and each type adds its own. A processing
        // instruction gets only "<" and ">", so its text must carry any inner markers itself. A
        // DOCTYPE gets a space after the keyword, which is why NodeBuilder removes one leading
        // whitespace character from doctype text.
        if (commentType == REGULAR) {
            return ("<!--" + text + "-->");
        }
        if (commentType == IRREGULAR) {
            return ("<!" + text + ">");
        }
        if (commentType == CDATA) {
            return ("<![CDATA[" + text + "]]>");
        }
        if (commentType == DOCTYPE) {
            return ("<!DOCTYPE " + text + ">");
        }
        if (commentType == PROCESSING_INSTRUCTION) {
            return ("<" + text + ">");
        }
        else {
            throw new RuntimeException("Comment.toString; invalid commentType; commentType: " + commentType);
        }
   }

    /**
     * Gets this node as an XML string.
     *
     * @return The XML string representation.
     */
    String toXMLString() {
        // The XML form is the same as the document form. No escaping is applied.
        return (toString());
    }

}
