package com.lanrebex;

import java.util.Iterator;
import java.util.List;

/**
 * You can use a regular for-each loop to access objects of this class, or you can call toList().
 */
public class Elements extends Element implements Iterable<Element> {

    public Elements() {
        super("#elements", 1);
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach this instance. Each
     * element keeps its parent.
     */
    public Elements(List<Element> elements) {
        this();
        for (Element element : elements)
            appendChild(element, false);
    }

    Elements(Element parent) {
        super(parent, ELEMENT_TYPE, "#elements", 1);
    }

    /**
     * The node is listed here but keeps its parent, as search results do.
     */
    @Override
    public void addChild(Node aNode) {
        appendChild(aNode, false);
    }

    public Iterator<Element> iterator() {
        return getChildElements().iterator();
    }

    public List<Element> toList() {
        return getChildElements();
    }

}
