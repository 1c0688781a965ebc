/*
 * Turns a sequence of parse events into nodes and hands them to a DomBuilder. Each begin call
 * points targetBuffer at one buffer, and appendString and appendChar add to that buffer. The
 * matching end call asks the FilterCallback whether the collected name, value or text is allowed,
 * builds the Element, Text or Comment, and clears the buffer. A tag is built in this order:
 * startStartTag or startEndTag, the name, any attribute name and value pairs, then endTag, which
 * passes the finished Element on. An append before the first begin call finds targetBuffer null
 * and throws.
 */
package com.lanrebex;

final class NodeBuilder {
    private boolean skipping = false;
    private FilterCallback callback;
    private DomBuilder domBuilder;

    /**
     * Kept until endTag, because the attribute callbacks receive it as the tag name.
     */
    private StringBuilder tagName;
    private int tagType;
    private StringBuilder attrNameBuffer;
    private StringBuilder attrValueBuffer;
    private int attrValueQuoteType;
    /**
     * Shared by regular and bogus comments, doctypes, processing instructions and CDATA; each end
     * method reads it and then clears it.
     */
    private StringBuilder commentBuffer;
    private StringBuilder textBuffer;
    /**
     * Holds the unstripped copy of the last accepted attribute name, which is passed to
     * attValueAllowed.
     */
    private StringBuilder attrName;
    /**
     * False when the tag or the attribute name was rejected, so the value that follows is dropped.
     */
    private boolean attrAllowed;
    private boolean tagAllowed;
    private Element currentElement;
    private Text currentText;
    private Comment currentComment;
    private StringBuilder targetBuffer;

    public NodeBuilder(FilterCallback callback, FilterWrapper filter) {
        this(callback, filter, false);
    }

    /**
     * The DomBuilder is created with autoFixForms off, so form end tags are not kept as nodes by
     * this builder.
     */
    private NodeBuilder(FilterCallback callback, FilterWrapper filter, boolean oldFilters) {
        this.callback = callback;
        this.domBuilder = new DomBuilder(filter, false);
        this.reset();
    }

    public final DomBuilder getDomBuilder() {
        return this.domBuilder;
    }

    public final FilterCallback getCallback() {
        return this.callback;
    }

    public final void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    /**
     * Also resets the DomBuilder, so the tree built so far is replaced by a new root. Clearing
     * tagAllowed makes endTag add nothing until a new name has been accepted.
     */
    public final void reset() {
        this.domBuilder.reset();
        this.tagName = new StringBuilder();
        this.attrNameBuffer = new StringBuilder();
        this.attrValueBuffer = new StringBuilder();
        this.commentBuffer = new StringBuilder();
        this.textBuffer = new StringBuilder();
        this.tagAllowed = false;
    }

    private void clearCommentBuffer() {
        this.commentBuffer.setLength(0);
    }

    public final void appendString(String value) {
        this.targetBuffer.append(value);
    }

    public final void appendChar(char value) {
        this.targetBuffer.append(value);
    }

    /**
     * 0 marks a start tag here. endOfElementName maps it to Element tag type 1, while 2 (end tag) passes
     * through unchanged.
     */
    public final void startStartTag() {
        this.tagType = 0;
    }

    public final void startEndTag() {
        this.tagType = 2;
    }

    public final void beginTagName() {
        this.targetBuffer = this.tagName;
    }

    public final void endOfElementName() {
        String nameStr = tagName.toString();
        // If the callback rejects the name, no element is created. The attribute and endTag
        // events for that tag are then ignored, because tagAllowed stays false.
        tagAllowed = callback.tagNameAllowed(nameStr);
        if (tagAllowed) {
            if (tagType == 2) {
                currentElement = new Element(tagName.toString(), 2);
            } else if (tagType == 0) {
                currentElement = new Element(tagName.toString(), 1);
            } else
                throw new RuntimeException("NodeBuilder.endOfElementName; invalid tag type; tagType: " + tagType);
        }
    }

    public final void beginAttributeName() {
        this.targetBuffer = this.attrNameBuffer;
    }

    public final void endAttributeName() {
        String attrNameStr;
        // attNameAllowed is asked only when the tag was accepted; because && short-circuits,
        // attrNameStr is assigned only in that case.
        if (tagAllowed && callback.attNameAllowed(tagName.toString(), attrNameStr = attrNameBuffer.toString())) {
            attrAllowed = true;
            // copy, since the name buffer is cleared below
            attrName = new StringBuilder(attrNameBuffer);
            // Leading slashes are stripped from the stored name, but a lone slash is kept: //id
            // becomes id and / stays /. The callback above and attrName both see the unstripped
            // text.
            while (attrNameStr.startsWith("/") && attrNameStr.length() > 1) {
                attrNameStr = attrNameStr.substring(1);
            }
            currentElement.setAttributeName(attrNameStr);
        } else {
            attrAllowed = false;
        }
        this.attrNameBuffer.setLength(0);
    }

    public final void beginDoubleQuotedValue() {
        this.attrValueQuoteType = 3;
        this.targetBuffer = this.attrValueBuffer;
    }

    public final void beginSingleQuotedValue() {
        this.attrValueQuoteType = 2;
        this.targetBuffer = this.attrValueBuffer;
    }

    public final void beginUnquotedValue() {
        this.attrValueQuoteType = 1;
        this.targetBuffer = this.attrValueBuffer;
    }

    public final void endAttributeValue() {
        // Quote codes are 1 for unquoted, 2 for single and 3 for double. The value buffer is
        // cleared even when the value is rejected, so it cannot leak into the next attribute.
        if (attrAllowed && callback.attValueAllowed(tagName.toString(), attrName.toString(), attrValueBuffer.toString())) {
            switch (attrValueQuoteType) {
                case 1:
                    currentElement.setAttributeValue(attrValueBuffer.toString(), 1);
                    break;
                case 2:
                    currentElement.setAttributeValue(attrValueBuffer.toString(), 2);
                    break;
                case 3:
                    currentElement.setAttributeValue(attrValueBuffer.toString(), 3);
                    break;
            }
        }
        attrValueBuffer.setLength(0);
    }

    public final void beginText() {
        this.targetBuffer = this.textBuffer;
    }

    public final void endText() {
        String textStr;
        // Empty text is dropped without asking the callback. The buffer is cleared either way, so
        // text never carries over into the next run.
        if ((textStr = textBuffer.toString()).length() > 0 && callback.textAllowed(textStr)) {
            currentText = new Text(textStr);
            domBuilder.addText(currentText);
        }
        textBuffer.setLength(0);
    }

    public final void beginComment() {
        this.targetBuffer = this.commentBuffer;
    }

    public final void endComment() {
        if (isCommentAllowed(commentBuffer.toString())) {
            currentComment = new Comment(commentBuffer.toString(), Comment.REGULAR);
            domBuilder.addComment(currentComment);
        }

        this.clearCommentBuffer();
    }

    public final void beginBogusComment() {
        this.targetBuffer = this.commentBuffer;
    }

    public final void endBogusComment() {
        if (isCommentAllowed(commentBuffer.toString())) {
            // Bogus comments go through the same commentAllowed check as regular ones. Only the
            // Comment type differs, IRREGULAR instead of REGULAR, and that type decides the
            // delimiters Comment.toString writes back.
            currentComment = new Comment(commentBuffer.toString(), Comment.IRREGULAR);
            domBuilder.addComment(currentComment);
        }

        this.clearCommentBuffer();
    }

    public final void beginDoctype() {
        this.targetBuffer = this.commentBuffer;
    }

    public final void endDoctype() {
        String txtStr;
        // Removes only the first character, and only if it is whitespace, since ^ matches once at
        // the start: a space then html becomes html, while two leading spaces leave one.
        // Comment.toString adds its own space after DOCTYPE.
        if (callback.doctypeAllowed(txtStr = commentBuffer.toString().replaceAll("^\\s", ""))) {
            currentComment = new Comment(txtStr, Comment.DOCTYPE);
            domBuilder.addComment(currentComment);
        }

        this.clearCommentBuffer();
    }

    public final void beginProcessingInstruction() {
        this.targetBuffer = this.commentBuffer;
    }

    public final void endProcessingInstruction() {
        String txtStr;
        // Processing instructions and CDATA keep their text exactly as collected and are checked
        // by their own callbacks.
        if (callback.processingInstructionAllowed(txtStr = commentBuffer.toString())) {
            currentComment = new Comment(txtStr, Comment.PROCESSING_INSTRUCTION);
            domBuilder.addComment(currentComment);
        }

        this.clearCommentBuffer();
    }

    public final void beginCdata() {
        this.targetBuffer = this.commentBuffer;
    }

    public final void endCdata() {
        String txtStr;
        if (callback.cdataAllowed(txtStr = commentBuffer.toString())) {
            currentComment = new Comment(txtStr, Comment.CDATA);
            domBuilder.addComment(currentComment);
        }

        this.clearCommentBuffer();
    }

    /**
     * targetStatus matters only for start tags; an end tag ending with status 3 is still added as
     * a plain end tag. The DomBuilder's filter may change the tag type again afterwards.
     */
    public final void endTag(int targetStatus) {
        if (tagAllowed) {
            // a start tag ended as self-closing
            if (tagType == 0 && (targetStatus == 3))
                currentElement.markSelfClosing(3);

            domBuilder.add(currentElement);
        }
        // Cleared here rather than in endOfElementName, because the attribute methods read the tag
        // name until the tag ends. Clearing tagAllowed also keeps a second endTag from adding the
        // same element again.
        this.tagName.setLength(0);
        this.tagAllowed = false;
    }

    /**
     * Forwarded to the DomBuilder, which only stores it.
     */
    public final void setCharCount(int charCount) {
        this.domBuilder.setCharCount(charCount);
    }

    private boolean isCommentAllowed(String comment) {
        return this.callback.commentAllowed(comment);
    }


}
