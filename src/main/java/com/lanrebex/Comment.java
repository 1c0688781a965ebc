/*
 * Holds the non-element markup pieces of a page: regular comments, CDATA sections, processing
 * instructions, doctypes and irregular <!...> constructs. Each is stored as bare text plus a type
 * code, and the code picks the delimiters that are added back when the node is printed.
 */
package com.lanrebex;

import com.lanrebex.util.IOUtil;

public class Comment extends Node {

    public static final short IRREGULAR = 0;
    public static final short CDATA = 4;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short REGULAR = 8;
    public static final short DOCTYPE = 10;

    private String text;
    private short commentType;

    public Comment(String text, short commentType) {
        super(COMMENT_TYPE);
        this.commentType = commentType;
        this.text = text;
    }

    public short getCommentType() {
        return commentType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static String commentTypeToString(short commentType) {
        switch (commentType){
            case IRREGULAR :
                return "IRREGULAR";
            case CDATA :
                return "CDATA";
            case PROCESSING_INSTRUCTION :
                return "PROCESSING_INSTRUCTION";
            case REGULAR :
                return "REGULAR";
            case DOCTYPE :
                return "DOCTYPE";
        }
        // An unknown code falls back to its decimal form, so 3 gives "3".
        return ""+commentType;
    }

    /**
     * Text is stored without delimiters and they are added back here, so a REGULAR comment with
     * text " note " prints as <!-- note -->. An unknown type is reported through IOUtil and gives
     * null.
     */
    public String toString() {
        if (commentType == REGULAR){
            return "<!--"+text+"-->";
        }
        else if (commentType == IRREGULAR ){
            return "<!"+text+">";
        }
        else if (commentType == CDATA){
            return "<![CDATA["+text+"]]>";
        }
        else if (commentType == DOCTYPE){
            return "<!DOCTYPE "+text+">";
        }
        else if (commentType == PROCESSING_INSTRUCTION){
            // Only < and > are added, so the text must carry its own question marks: text ?target
            // data? prints as <?target data?>.
            return "<"+text+">";
        }
        IOUtil.report("Comment.toString; invalid commentType; commentType: "+commentType);
        return null;
    }

    String toXMLString() {
        return toString();
    }
}
