package com.lanrebex;

import java.util.ArrayList;
import java.util.List;

/**
 * A abstract class that is extended by all node classes. This class is not directly instantiated.
 *
 */
public abstract class Node {

    public static final short ELEMENT_TYPE = 1;
    public static final short ATTRIBUTE_TYPE = 2;
    public static final short TEXT_TYPE = 3;
    public static final short COMMENT_TYPE = 8;
    public static final short DOCUMENT_TYPE = 9;
    private short type;
    private Element parent = null;

    /**
     * Constructs a new node of the given type.
     *
     * @param type
     */
    Node(short type) {
        // Only the five type codes are accepted. Any other value throws, so a subclass cannot
        // bring in a type that typeToString and the navigation methods don't know.
        switch (type) {
            case ELEMENT_TYPE:
                this.type = ELEMENT_TYPE;
                break;
            case ATTRIBUTE_TYPE:
                this.type  = ATTRIBUTE_TYPE;
                break;
            case TEXT_TYPE:
                this.type = TEXT_TYPE;
                break;
            case COMMENT_TYPE:
                this.type = COMMENT_TYPE;
                break;
            case DOCUMENT_TYPE:
                this.type = DOCUMENT_TYPE;
                break;
            default:
                throw new RuntimeException("Node.Node, invalid type, type: " + type);
        }
    }

    /**
     * Gets the next non descendent sibling of this node. Gets the following node in the page.
     *
     * @return The next nondescendent sibling of this node.
     */
    public Node nextNonDescendantNode() {

        // Nodes without a parent, and attributes, have no siblings, so the result is null.
        if (getParent() == null || getType() == ATTRIBUTE_TYPE) {
            return (null);
        }
        // The position is looked up in the parent's child list on every call, so the cost grows
        // with the number of siblings.
        int index = getParent().getCachedAllChildNodes().indexOf(this);
        //node is last of parent children.
        if (index == getParent().getCachedAllChildNodes().size() - 1) {
            //iterate up the parents successively until we find one with a sibling
            Node currentNode = getParent();
            // Climbs to the first ancestor that has a next sibling. That sibling is the first node
            // after this node's subtree in document order. The result is null if this is the last
            // subtree in the document.
            while (currentNode != null) {
                Node siblingNode;
                if ((siblingNode = currentNode.nextSiblingNode()) != null) {
                    return(siblingNode);
                }
                currentNode = currentNode.getParent();
            }
            //walked up to root and didn't find a sibling
            return (null);
        }
        else {
            return(getParent().getCachedAllChildNodes().get(index+1));
        }
    }

    /**
     * Gets the next sibling of this node.
     *
     * @return The next sibling of this node.
     */
    public Node nextSiblingNode() {

        if (getParent() == null || getType() == ATTRIBUTE_TYPE) {
            return (null);
        }
        int index = getParent().getCachedAllChildNodes().indexOf(this);
        //node is last of parent children.
        if (index == getParent().getCachedAllChildNodes().size() - 1) {
            return (null);
        }
        else {
            return(getParent().getCachedAllChildNodes().get(index+1));
        }
    }

    /**
     * Determines if this node is between two given nodes.
     *
     * @param node1 The first given node.
     * @param node2 The second given node.
     * @return true if this node occurs between node1 and node2 in the document, false otherwise.
     */
    public boolean isBetween(Node node1, Node node2) {
        return(isBetween(node1, node2, true));
    }

    /**
     * Determines if this node is between two given nodes. If the inclusive parameter is false, then this node does not
     * count as a valid between if it is one of the two given nodes.
     *
     * @param node1 The first given node.
     * @param node2 The second given node.
     * @param inclusive Determine whether a valid match will count as a valid between if it is one of the two given nodes.
     * @return true if this node occurs between node1 and node2 in the document, false otherwise.
     */
    public boolean isBetween(Node node1, Node node2, boolean inclusive) {

        // Inclusive mode treats node1 and node2 themselves as inside the range. A null bound
        // leaves that side open. Nodes in different documents are never between, because
        // relativePosition then returns -1.
        if (inclusive) {
            if (node1 != null && this != node1) {
                if (relativePosition(node1) != 1) {
                    return(false);
                }
            }
            if (node2 != null && this != node2) {
                if (relativePosition(node2) != 2) {
                    return(false);
                }
            }
            return(true);
        }
        else {
            if (node1 != null) {
                if (this.relativePosition(node1) != 1) {
                    return(false);
                }
            }
            if (node2 != null) {
                if (this.relativePosition(node2) != 2) {
                    return(false);
                }
            }
            return(true);
        }
    }

    /**
     * Returns 0 if node is this node. Returns 2 if this comes before node in document order,
     * including when node lies inside this. Returns 1 if this comes after node, including when
     * this lies inside node. Returns -1 if the two share no ancestor.
     */
    private short relativePosition(Node node) {

        if (this == node) {
            return(0);
        }
        //see if the given node is a descendent of this node
        List thisParents = new ArrayList();
        // thisParents receives the chain from node upward, and nodeParents below receives the
        // chain from this upward. The index lookups further down rely on this pairing.
        boolean nodeIsDescendentOfThis = node.collectAncestors(thisParents, this);
        if (nodeIsDescendentOfThis) {
            return(2);
        }
        //see if this node is a descendent of the given node
        List nodeParents = new ArrayList ();
        boolean thisIsDescendentOfNode = this.collectAncestors(nodeParents, node);
        if (thisIsDescendentOfNode) {
            return(1);
        }
        //neither node is a descendent of the other

        Node commonParent = null;
        int nodeParentIndex = -1;
        int thisParentIndex = -1;
        for (int i = 0; i < thisParents.size(); i++) {
            Node thisParent = (Node)(thisParents.get(i));
            //is thisParent also a parent of node?
            if ((thisParentIndex = nodeParents.indexOf(thisParent)) != -1) {
                nodeParentIndex = i;
                commonParent = thisParent;
                break;
            }
        }
        //see if the two nodes are in different documents
        if (commonParent == null) {
            return((short)-1);
        }

        //now find out which node comes first in the document
        //get child of commonParent who is ancestor of node
        Node nodeAfterCommonParent = (Node)(nodeParents.get(thisParentIndex - 1));
        Node thisAfterCommonParent = (Node)(thisParents.get(nodeParentIndex - 1));
        //now determine whether child of other comes earlier
        Element commonParentElement = (Element)commonParent;
        List children = commonParentElement.getChildNodes();
        int nodeChildIndex = children.indexOf(nodeAfterCommonParent);
        int thisChildIndex = children.indexOf(thisAfterCommonParent);
        // node's branch comes first, so this comes after node.
        if (thisChildIndex < nodeChildIndex) {
            return(1);
        }
        else {
            return(2);
        }
    }

    /**
     * Adds this node and then each parent in turn, stopping once node has been added. Returns
     * false after reaching the root without meeting node. For example, for text inside p inside
     * body, collecting up to body gives [text, p, body].
     */
    private boolean collectAncestors(List<Node> nodeAncestors, Node node) {
        Node currentNode = this;
        while (currentNode != null) {
            nodeAncestors.add(currentNode);
            if (currentNode == node) {
                return(true);
            }
            currentNode = currentNode.getParent();
        }
        return(false);
    }

    /**
     * Determines if this node occurs before the given node in the document.
     *
     * @param node The given node.
     * @return true if this node occurs before the given node in the document, false otherwise.
     */
    public boolean isBefore(Node node) {

        // Returns false for the same node and for nodes in different documents.
        if (relativePosition(node) == 2) {
            return(true);
        }
        return(false);
    }

    /**
     * Determines if this node occurs after the given node in the document.
     *
     * @param node The given node.
     * @return true if this node occurs after the given node in the document, false otherwise.
     */
    public boolean isAfter(Node node) {

        if (relativePosition(node) == 1) {
            return(true);
        }
        return(false);
    }

    void resetState() {
        parent = null;
    }

    /**
     * Gets the type of node.
     *
     * @return The type of node.
     */
    public short getType() {
        return (type);
    }

    // true for elements and documents that are not end tags
    static boolean isElement(Node node) {

        if (node.getType() == Node.ELEMENT_TYPE || node.getType() == Node.DOCUMENT_TYPE) {
            Element element = (Element)(node);
            if (element.getTagType() == 2) {
                return (false);
            }
            return (true);
        }
        return (false);
    }

    /**
     * Gets the parent of this node.
     *
     * @return The parent of this node.
     */
    public Element getParent() { return(parent);}

    /**
     * Package-private, so only code in this package can relink nodes.
     */
    final void addChildInternal(Element parent) { this.parent = parent;}

    /**
     * Gets a string representation of the type of node.
     *
     * @param type The type of node.
     * @return The string representation.
     */
    public static String typeToString(short type) {
        switch (type) {
            case ELEMENT_TYPE:
                return("ELEMENT_TYPE");
            case ATTRIBUTE_TYPE:
                return("ATTRIBUTE_TYPE");
            case TEXT_TYPE:
                return("TEXT_TYPE");
            case COMMENT_TYPE:
                return("COMMENT_TYPE");
            case DOCUMENT_TYPE:
                return("DOCUMENT_TYPE");
            default:
                return("" + type);
        }
    }

    abstract String toXMLString();
}
