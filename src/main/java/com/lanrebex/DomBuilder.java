/*
 * Builds a node tree under a synthetic #root element by keeping a cursor, current, that marks
 * where new nodes attach. add moves current down when a start tag is accepted and up when an end
 * tag closes it or when the filter says current cannot hold the new element. addText and
 * addComment attach to whatever current is at that moment, so the order of calls decides the
 * nesting, and reset starts over with a new root.
 */
package com.lanrebex;

final class DomBuilder {
    private Element root;
    private Element current;
    private FilterWrapper filter;
    private boolean autoFixForms;
    private int charCount;


    public DomBuilder(FilterWrapper filter, boolean autoFixForms) {
        this.filter = filter;
        this.autoFixForms = autoFixForms;
        this.reset();
    }

    public final void setFilter(FilterWrapper filter) {
        this.filter = filter;
    }

    public final void reset() {
            this.root = new Element("#root", 1);
            this.current = this.root;
    }

    // tag types: 1 start tag, 2 end tag, 3 self-closing element
    public final void add(Element element) {
        // The filter's nesting rule for the name overrides the parsed tag type. Names it reports
        // as SELF_CLOSING become type 3 even when written as start tags, and a written
        // self-closing tag with any other name becomes a start tag that stays open.
        if ((filter != null) && (element.getTagType() != 2)) {
            if (filter.getNesting(element.getName()) == NestingResult.SELF_CLOSING) {
                element.setTagType(3);
            } else {
                if (element.getTagType() == 3) {
                    element.setTagType(1);
                }
            }
        }

        if (element.getTagType() == 1) {
            if ((filter == null) || (filter.canContain(current.getName(), element.getName()))) {
                current.addChild(element);
                current = element;
            } else {
                // When current may not hold the element, current is closed by stepping to its
                // parent and the element is retried there. It keeps climbing until an ancestor
                // accepts it, and once the root's null parent is reached the element is dropped.
                this.current = this.current.getParent();
                if (this.current != null)
                    this.add(element);
            }
        } else if (element.getTagType() == 3) {
            if ((filter == null) || (filter.canContain(current.getName(), element.getName()))) {
                current.addChild(element);
            } else {
                this.current = this.current.getParent();
                if (this.current != null)
                    this.add(element);
            }
        } else if (element.getTagType() == 2) {
            // if current element name is the same as the end tag
            if (current.getName().equalsIgnoreCase(element.getName())) {
                // With autoFixForms set, the form end tag is itself kept as a child of the form
                // element it closes, before current moves up.
                if (autoFixForms && element.getName().equalsIgnoreCase("form"))
                    current.addChild(element);
                current = current.getParent();
            } else if (hasAncestor(current, element) && !current.getName().equalsIgnoreCase("table")) {
                // the end tag closes an ancestor:
                // close the current tag and try handling the closing tag again
                current = current.getParent();
                // Example: with current b inside p, an end tag p steps current up to p, and the
                // retry then matches and moves to p's parent. A table stops this climb: from td
                // inside table, an end tag div climbs to table and is then ignored.
                this.add(element);
            } else { // unmatched end tag: only kept for forms when autoFixForms is set
                if (autoFixForms && element.getName().equalsIgnoreCase("form"))
                    current.addChild(element);
            }
        } else {
            throw new RuntimeException("DOMBuilder.add; unknown element type: " + element.getTagType());
        }
    }

    /**
     * Compares names case-insensitively against the ancestors of elm1 only, not elm1 itself,
     * walking up to the root.
     */
    private boolean hasAncestor(Element elm1, Element elm2) {
        Element curr = elm1;
        Element parent;
        while ((parent = curr.getParent()) != null) {
            if (parent.getName().equalsIgnoreCase(elm2.getName()))
                return true;
            curr = parent;
        }
        return false;
    }


    public final void addText(Text text) {
        current.addChild(text);
    }

    public final void addComment(Comment comment) {
        current.addChild(comment);
    }

    /**
     * This value is only stored here; NodeBuilder.setCharCount forwards it.
     */
    public final void setCharCount(int charCount) {
        this.charCount = charCount;
    }

    public final int getCharCount() {
        return this.charCount;
    }

    public final Element getRoot() {
        return this.root;
    }

}
