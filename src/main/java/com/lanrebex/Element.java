package com.lanrebex;

import com.lanrebex.component.Label;
import com.lanrebex.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
A HTML element including descendent nodes and attributes.
<p>
Nested {@link Element elements} are descendants.
 */
public class Element extends Node {

	enum SearchScope {
		/**
		 * IMMEDIATE_CHILDREN looks only at this element's children; ALL_CHILDREN recurses through
		 * every descendant element.
		 */
		IMMEDIATE_CHILDREN, ALL_CHILDREN
	}

	private boolean selectorSyntaxEnabled = true; // allows element selection by example, e.g. "<a href=x>"
	private boolean resolved = false;
	private String baseUrl;

	private String name;
	/**
	 * Tag type 2 prints as an end tag "</name>" and 3 as self-closing. Other values print a plain
	 * start tag.
	 */
	private int tagType;

	/**
	 * Keys are lower-case names, while each Attribute keeps the name as written for output.
	 * Insertion order is the order attributes print in. The map stays null until the first
	 * attribute is set.
	 */
	private LinkedHashMap<String, Attribute> attributes;

	private ArrayList<Node> children;

	/**
	 * Set by setAttributeName and read by setAttributeValue, so a name and its value can be
	 * set in two steps.
	 */
	private String lastAttributeName;

	private Element() {
		super(ELEMENT_TYPE);
	}

	/**
	 * Create an element of the given node type that takes over the children of another element.
	 * The children are re-homed to this element only for node type 9.
	 */
	Element(Element aSource, short aNodeType, String aName, int aTagType) {
		this(aNodeType, aName, aTagType);

		// The list is copied, so the other element keeps its own list.
		ArrayList<Node> aChildren = (aSource == null ? null : aSource.children);
		if (aChildren != null) {
			children = new ArrayList(aChildren);

			// Re-home the children to their new parent.
			if (aNodeType == DOCUMENT_TYPE) {
				// For other node types, the copied children still report their old parent.
				for (int i = 0; i < children.size(); i++)
					children.get(i).addChildInternal(this);
			}

		}
	}

	/**
	 * Create a new Element with the supplied name and children, which are re-homed as children of this parent.
	 */
	public Element(String aName, List<Node> aChildren) {
		this(ELEMENT_TYPE, aName, 1);

		if (aChildren != null) {
			// The list is copied, so later changes to aChildren do not change this element; each
			// node's parent becomes this element.
			children = new ArrayList(aChildren);
			for (int i = 0; i < aChildren.size(); i++)
				aChildren.get(i).addChildInternal(this);
		}

	}

	final void markSelfClosing(int aType) {
		// Tag type 3 makes toXMLString end the tag with "/>" and stops appendHtml from writing an
		// end tag.
		this.tagType = 3;
	}

	Element(String startTagName, int startTagNameType) {
		this(ELEMENT_TYPE, startTagName, startTagNameType);
	}

	private Element(short type, String startTagName, int startTagNameType) {
		super(type);
		name = startTagName;
		tagType = startTagNameType;
		resetState();
	}

	/**
	 * Reset the node state and clear the children of this element.
	 */
	@Override
	final void resetState() {
		super.resetState();

		// A new list is assigned instead of clearing, so a list returned earlier by getCachedAllChildNodes
		// keeps its contents. Parent links are not touched here.
		children = new ArrayList();
	}

	/**
	 * Get the tag name.
	 */
	public String getName() {
		// Names are always lower case, which the "base", "meta", "script" and "form" comparisons
		// rely on. Output also writes tag names in lower case.
		return name.toLowerCase();
	}

	final int getTagType() {
		return tagType;
	}

	final void setTagType(int aType) {
		tagType = aType;
	}

	/**
	 * Get the number of child nodes.
	 */
	public int size() {
		return children.size();
	}

	/**
	 * Get the root element of the tree containing this element.
	 */
	public Element getRoot() {
		Element e = this;
		while (e.getParent() != null) {
			e = e.getParent();
		}

		return e;
	}

	/**
	 * Find the nearest ancestor whose tag name matches a RegEx. The matching is case insensitive.
	 * @return the nearest matching ancestor.
	 * @throws NodeNotFound if no matching ancestor exists.
	 */
	public Element findNearestAncestor(String tagNameRegex) throws NodeNotFound {
		Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
		Element p = getParent();
		while (p != null) {
			// matches() must cover the whole lower-case tag name, ignoring case.
			if (tagNamePattern.matcher(p.getName()).matches()) {
				return p;
			} else {
				p = p.getParent();
			}
		}

		throw new NodeNotFound("Element.findNearestAncestor; not found; tagNameRegex: " + tagNameRegex);
	}

	/**
	 * Get the next sibling element.
	 * @throws NodeNotFound if no next sibling element exists.
	 */
	public Element nextSiblingElement() throws NodeNotFound {
		Node n = this;
		// Text and comment siblings are skipped.
		while ((n = n.nextSiblingNode()) != null) {
			if (isElement(n))
				return (Element) n;
		}

		throw new NodeNotFound("Element.nextSiblingElement; next sibling not found for this element; this: "+this);
	}

	/**
	 * Get the position in the logical sibling list.
	 * @return Returns -1 if this element is an orphan.
	 */
	public int getSiblingIndex() {
		Element par = getParent();
		if (par == null)
			return -1;
		List<Node> siblings = par.children;
		int j = 0;
		for (int i = 0; i < siblings.size(); i++) {
			Node current = siblings.get(i);
			// Only element siblings are counted: with children [text, div, text, p], p has index
			// 1.
			if (Node.isElement(current)) {
				if (current == this)
					return j;
				j++;
			}
		}

		return -1;
	}

	/**
	 * Add a node to this element's children.
	 */
	public void addChild(Node aNode){
		appendChild(aNode, true);
	}

	final void appendChild(Node aNode, boolean updateChild) {
		// Search results pass false, so a matched element keeps pointing at its real parent.
		if (updateChild)
			aNode.addChildInternal(this);
		children.add(aNode);
	}

	/**
	 * Add a list of nodes at a particular position.
	 */
	public void addChildren(int aPosition, List<Node> aNodes){
		for (int i = 0; i < aNodes.size(); i++)
			aNodes.get(i).addChildInternal(this);
		// aPosition must be between 0 and size(); the parents are set before insertion.
		children.addAll(aPosition, aNodes);
	}

	/**
	 * Remove a node from this parent's children.
	 */
	public boolean removeChild(Node aNode) {
		// The parent link is cleared even when aNode is not a child here; the return value reports
		// only the list removal.
		aNode.addChildInternal(null); // Clear parent
		return children.remove(aNode);
	}

	/**
	 * Removes all of the child nodes for the given parent. The caller should ensure the child nodes are not needed by any other code.
	 */
	public void removeChildren() {
		for (int i = 0; i < children.size(); i++)
			children.get(i).addChildInternal(null);
		children.clear();
	}

	/**
	 * Get child elements.
	 */
	public List<Element> getChildElements() {
		List<Element> elements = new ArrayList();
		for (Node n : children) {
			if (n.getType() == ELEMENT_TYPE)
				elements.add((Element) n);
		}
		return elements;
	}

	/**
	 * Get the child list for this parent.
	 */
	final List<Node> getCachedAllChildNodes() {
		return children;
	}

	/**
	 * Get the child list for this parent - returns a copy of the list.
	 */
	public List<Node> getChildNodes() {
		// Changing the returned list does not change the tree, though the nodes are shared.
		return new ArrayList(children);
	}

	/**
	 * Get the nth Comment node; i.e. the first comment has an index of zero.
	 */
	public Comment getComment(int aPosition) throws NodeNotFound {
		// An index at or past the number of children can never match; a negative index finds
		// nothing and throws.
		if (aPosition < children.size()) {
			int j = 0;
			for (int i = 0; i < children.size(); i++) {
				Node current = children.get(i);
				if (current.getType() == COMMENT_TYPE) {
					if (j == aPosition)
						return (Comment) current;
					j++;
				}
			}

			throw new NodeNotFound("Element.getComment; no Comment found at position n; n: " +aPosition);
		} else
			throw new NodeNotFound("Element.getComment; no Comment found at position n; n: " +aPosition);

	}

	/**
	 * Get the first immediate child Comment of the specified type. If none exists an exception is thrown.
	 */
	public Comment getFirst(short aType) throws NodeNotFound {
		List<Comment> comments = new ArrayList();
		collectComments(this, aType, comments, 3, SearchScope.IMMEDIATE_CHILDREN, null, null);
		try {
			// get(0) throws on an empty list, and the catch turns that into NodeNotFound.
			return comments.get(0);
		} catch (Exception e) {
			throw new NodeNotFound("Element.getFirst(short); no comment found of specified type; type: " + Comment.typeToString(aType));
		}
	}

	/**
	 * Get all of the immediate children that are comments of the specified type.
	 */
	public List<Comment> getEach(short aType) {
		List<Comment> comments = new ArrayList();
		collectComments(this, aType, comments, 2, SearchScope.IMMEDIATE_CHILDREN, null, null);
		return comments;
	}

	/**
	 * Recurse into descendants to find the first comment of the specified type.
	 */
	public Comment findFirst(short aType) throws NodeNotFound {
		List<Comment> comments = new ArrayList();
		collectComments(this, aType, comments, 3, SearchScope.ALL_CHILDREN, null, null);
		try {
			return comments.get(0);
		} catch (Exception e) {
			throw new NodeNotFound("Element.findFirst(short); no comment found of specified type; type: " + Comment.typeToString(aType));
		}
	}

	/**
	 * Recurse into descendants to find and collect comments of the specified type.
	 */
	public List<Comment> findEach(short aType) {
		List<Comment> comments = new ArrayList();
		collectComments(this, aType, comments, 2, SearchScope.ALL_CHILDREN, null, null);
		return comments;
	}

	// searchType: 1 = include nested matches, 2 = exclude nested matches, 3 = return first match; aType -1 matches any comment type
	private static void collectComments(Element anchor, short aType, List<Comment> aCommentList, int searchType, SearchScope aSearchScope, Node searchStart, Node searchEnd) {
		List<Node> children = anchor.children;
		for (int i = 0; i < children.size(); i++) {
			Node current = children.get(i);

			if (isElement(current)) {
				Element e = (Element) current;
				if (aSearchScope == SearchScope.ALL_CHILDREN)
					collectComments(e, aType, aCommentList, searchType, aSearchScope, searchStart, searchEnd);// recursive
			} else if (current.getType() == COMMENT_TYPE) {
				Comment comment = (Comment) current;
				// Comments have no children, so "exclude nested" here just collects every comment
				// that matches.
				if (searchType == 2) {
					if (comment.isBetween(searchStart, searchEnd) && (aType == -1 || comment.getCommentType() == aType)) {
						aCommentList.add(comment);
					}
				} else if (searchType == 3) {
					if (comment.isBetween(searchStart, searchEnd) && (aType == -1 || comment.getCommentType() == aType)) {
						aCommentList.add(comment);
						// As in searchAttributes, this return only leaves the current level;
						// element 0 stays the first comment in document order.
						return;
					}
				} else {
					// Search type 1 is not supported for comments; the call is reported and that
					// comment is skipped.
					IOUtil.report("Element.findComments; invalid searchType; searchType: " + 
							(searchType == 3 ? "RETURN_FIRST_MATCH":
							(searchType == 2 ? "EXCLUDE_NESTED_MATCHES":
							(searchType == 1 ? "INCLUDE_NESTED_MATCHES" : ""+searchType))));
				}
			}
		}
	}

	/**
	 * Get the nth immediate child element; i.e. the first element has an index of zero.
	 */
	public Element getElement(int aIndex) throws NodeNotFound {
		if (aIndex < children.size()) {
			int index = 0;

			for (int i = 0; i < children.size(); i++) {
				Node current = children.get(i);
				if (isElement(current)) {
					if (index == aIndex)
						return (Element) current;
					index++;
				}
			}

			throw new NodeNotFound("Element.getElement; element not found at position n; n: " +aIndex);

		} else
			throw new NodeNotFound("Element.getElement; element not found at position n; n: " +aIndex);

	}

	/**
	 * Get the first immediate child element matching the specified RegEx punch pattern. If none exists an exception is thrown.
	 */
	public Element getFirst(String punchPattern) throws NodeNotFound {
		if (selectorSyntaxEnabled && punchPattern.trim().startsWith("<")) {

			Element searchResults = new Element("searchResults", 1);
			// A selector without a tag name, such as "< href=#x>", becomes "<null href=#x>" so the
			// parser still sees a tag. The regex needs whitespace directly after "<".
			punchPattern=punchPattern.replaceAll("^\\s*<\\s", "<null ");
			Element punch = UserAgent.parse(punchPattern);
			Element punchElement = null;
			try {
				punchElement = punch.getElement(0);
			} catch (NodeNotFound e1) {
				IOUtil.report("Element.getFirst; invalid query; query: " + punchPattern);
				throw e1;
			}

			String tagNameRegex = null;
			String tagName = punchElement.getName();
			// The placeholder name "null" means any tag. Any other example name becomes a
			// case-insensitive regex over the whole tag name.
			if (!tagName.equals("null"))
				tagNameRegex = tagName;
			String textRegex = null;
			String searchText = punchElement.getText();
			// The example's own text becomes a case-sensitive regex that may match anywhere in a
			// candidate's direct text. An example without text sets no text condition.
			if (!searchText.equals(""))
				textRegex = searchText;
			List<String> attributeNames = punchElement.getAttributeNames();
			Pattern textPattern = (textRegex == null ? null : Pattern.compile(textRegex));
			Map<String, Pattern> attributePatterns = new HashMap(attributeNames.size());
			for (int i = 0; i < attributeNames.size(); i++) {
				String name = attributeNames.get(i);
				Attribute attValue = punchElement.getAttributeObject(name);
				if (attValue != null) {
					String searchValue = attValue.getValue();
					// Example attribute values are regexes matched case-insensitively against the
					// whole value. "<a href=#music>" needs href to be "#music" in any case, while
					// "<a href=.*music.*>" accepts any href containing "music".
					attributePatterns.put(name, searchValue == null ? null : Pattern.compile("(?i)" + searchValue));
				} else {
					attributePatterns.put(name, null);
				}
			}
			Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
			searchAttributes(this, tagNamePattern, attributePatterns, textPattern, searchResults, 3, SearchScope.IMMEDIATE_CHILDREN, null, null);

			try {
				return searchResults.getElement(0);
			} catch (NodeNotFound e) {
				throw new NodeNotFound("Element.getFirst(String); not found: " + punchPattern);
			}
		} else {
			return findFirstImmediate(punchPattern, null, null);
		}
	}

	/**
	 * Get the first immediate child element with a matching tag name.
	 */
	private Element findFirstImmediate(String tagNameRegex, String attributeNameRegex, String attributeValueRegex) throws NodeNotFound {
		Element searchResults = new Element("searchResults", 1);
		Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
		searchAttributes(this, tagNamePattern, null, null, searchResults, 3, SearchScope.IMMEDIATE_CHILDREN, null, null);

		try {
			return searchResults.getElement(0);
		} catch (NodeNotFound e) {
			throw new NodeNotFound("Element.getFirst(String, String, String); not found: " + tagNameRegex + ", " + attributeNameRegex + ", " + attributeValueRegex);
		}
	}

	/**
	 * Get a collection of immediate children that match specified punch pattern. An empty list is returned if no matches exists.
	 */
	public Elements getEach(String punchPattern) {
		if (selectorSyntaxEnabled && punchPattern.trim().startsWith("<")) {
			Element searchResults = new Element("searchResults", 1);
			punchPattern=punchPattern.replaceAll("^\\s*<\\s", "<null ");
			Element punch = UserAgent.parse(punchPattern);
			Element punchElement = null;
			try {
				punchElement = punch.getElement(0);
			} catch (NodeNotFound e1) {
				IOUtil.report("Element.getEach; invalid query; query: " + punchPattern);
				return new Elements(searchResults);
			}

			String tagNameRegex = null;
			String tagName = punchElement.getName();
			if (!tagName.equals("null"))
				tagNameRegex = tagName;
			String textRegex = null;
			String searchText = punchElement.getText();
			if (!searchText.equals(""))
				textRegex = searchText;
			List<String> attributeNames = punchElement.getAttributeNames();
			Pattern textPattern = (textRegex == null ? null : Pattern.compile(textRegex));
			Map<String, Pattern> attributePatterns = new HashMap(attributeNames.size());
			for (int i = 0; i < attributeNames.size(); i++) {
				String name = attributeNames.get(i);
				Attribute attValue = punchElement.getAttributeObject(name);
				if (attValue != null) {
					String searchValue = attValue.getValue();
					attributePatterns.put(name, searchValue == null ? null : Pattern.compile("(?i)" + searchValue));
				} else {
					attributePatterns.put(name, null);
				}
			}
			Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
			// Search type 2 over immediate children; children are not searched inside, so nesting
			// plays no part.
			searchAttributes(this, tagNamePattern, attributePatterns, textPattern, searchResults, 2, SearchScope.IMMEDIATE_CHILDREN, null, null);
			return new Elements(searchResults);
		} else {
			Element searchResults = new Element("searchResults", 1);
			// A pattern not starting with "<", or any pattern when selector syntax is off, is used
			// only as a tag-name regex, e.g. "t[dh]".
			searchAttributes(this, punchPattern == null ? null : Pattern.compile("(?i)" + punchPattern), null, null, searchResults, 2, SearchScope.IMMEDIATE_CHILDREN, null, null);
			return new Elements(searchResults);
		}

	}

	/**
	 * Find all descendant elements matching the punch pattern; matches nested inside another match are not included.
	 * If no matches exist an empty Elements object is returned.
	 */
	public Elements findEach(String punchPattern) {
		if (selectorSyntaxEnabled && punchPattern.trim().startsWith("<")) {
			Element searchResults = new Element("searchResults", 1);
			punchPattern=punchPattern.replaceAll("^\\s*<\\s", "<null ");
			Element punch = UserAgent.parse(punchPattern);
			Element punchElement = null;
			try {
				punchElement = punch.getElement(0);
			} catch (NodeNotFound e1) {
				IOUtil.report("Element.findEach; invalid query; query: " + punchPattern);
				return new Elements(searchResults);
			}

			String tagNameRegex = null;
			String tagName = punchElement.getName();
			if (!tagName.equals("null"))
				tagNameRegex = tagName;
			String textRegex = null;
			String searchText = punchElement.getText();
			if (!searchText.equals(""))
				textRegex = searchText;
			List<String> attributeNames = punchElement.getAttributeNames();
			Pattern textPattern = (textRegex == null ? null : Pattern.compile(textRegex));
			Map<String, Pattern> attributePatterns = new HashMap(attributeNames.size());
			for (int i = 0; i < attributeNames.size(); i++) {
				String name = attributeNames.get(i);
				Attribute attValue = punchElement.getAttributeObject(name);
				if (attValue != null) {
					String searchValue = attValue.getValue();
					attributePatterns.put(name, searchValue == null ? null : Pattern.compile("(?i)" + searchValue));
				} else {
					attributePatterns.put(name, null);
				}
			}
			Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
			// Search type 2 over all descendants: once an element matches, nothing inside it is
			// examined.
			searchAttributes(this, tagNamePattern, attributePatterns, textPattern, searchResults, 2, SearchScope.ALL_CHILDREN, null, null);
			return new Elements(searchResults);
		} else {
			return findByAttribute(punchPattern, null, null);
		}


	}

	/**
	 * Find all descendant elements with a matching tag name and, if attributeName is not null, a matching attribute.
	 * A null attributeValueRegex only requires the attribute to be present.
	 */
	final Elements findByAttribute(String tagNameRegex, String attributeName, String attributeValueRegex) {
		Element searchResults = new Element("searchResults", 1);
		Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
		Pattern attributeValuePattern = (attributeValueRegex == null ? null : Pattern.compile("(?i)" + attributeValueRegex));
		Map<String, Pattern> attributePatterns = null;
		if (attributeName != null) {
			attributePatterns = new HashMap(1);
			attributePatterns.put(attributeName, attributeValuePattern);
		}
		searchAttributes(this, tagNamePattern, attributePatterns, null, searchResults, 2, SearchScope.ALL_CHILDREN, null, null);
		return new Elements(searchResults);
	}

	/**
	 * Find the first descendant element anywhere in the tree that matches a RegEx punch pattern.
	 * Tag names and attribute values are matched case-insensitively, element text case-sensitively.
	 * <p>
	 * For example:
	 * <p>
	 * hrefTag=findFirst("&lt;a href=#music");//find the first a tag with a href attribute value matching #music.
	 */
	public Element findFirst(String punchPattern) throws NodeNotFound {
		if (selectorSyntaxEnabled && punchPattern.trim().startsWith("<")) {

			Element searchResults = new Element("searchResults", 1);
			punchPattern=punchPattern.replaceAll("^\\s*<\\s", "<null ");
			Element punch = UserAgent.parse(punchPattern);
			Element punchElement = null;
			try {
				punchElement = punch.getElement(0);
			} catch (NodeNotFound e1) {
				IOUtil.report("Element.findFirst; invalid query; query: " + punchPattern);
				throw e1;
			}

			String tagNameRegex = null;
			String tagName = punchElement.getName();
			if (!tagName.equals("null"))
				tagNameRegex = tagName;
			String textRegex = null;
			String searchText = punchElement.getText();
			if (!searchText.equals(""))
				textRegex = searchText;
			List<String> attributeNames = punchElement.getAttributeNames();
			Pattern textPattern = (textRegex == null ? null : Pattern.compile(textRegex));
			Map<String, Pattern> attributePatterns = new HashMap(attributeNames.size());
			for (int i = 0; i < attributeNames.size(); i++) {
				String name = attributeNames.get(i);
				Attribute attValue = punchElement.getAttributeObject(name);
				if (attValue != null) {
					String searchValue = attValue.getValue();
					attributePatterns.put(name, searchValue == null ? null : Pattern.compile("(?i)" + searchValue));
				} else {
					attributePatterns.put(name, null);
				}
			}
			Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));

			searchAttributes(this, tagNamePattern, attributePatterns, textPattern, searchResults, 3, SearchScope.ALL_CHILDREN, null, null);

			try {
				return searchResults.getElement(0);
			} catch (NodeNotFound e) {
				throw new NodeNotFound("Element.findFirst(String); not found: " + punchPattern);
			}
		} else {
			return findFirstAll(punchPattern, null, null);
		}

	}

	/**
	 * Find the first descendant element with a matching tag name.
	 */
	private Element findFirstAll(String tagNameRegex, String attributeNameRegex, String attributeValueRegex) throws NodeNotFound {
		Element searchResults = new Element("searchResults", 1);
		Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
		searchAttributes(this, tagNamePattern, null, null, searchResults, 3, SearchScope.ALL_CHILDREN, null, null);

		try {
			return searchResults.getElement(0);
		} catch (NodeNotFound e) {
			throw new NodeNotFound("Element.findFirst(String, String, String); not found: " + tagNameRegex + ", " + attributeNameRegex + ", " + attributeValueRegex);
		}
	}

	/**
	 * Recursively search for all descendant elements that match a RegEx punch pattern, including matches nested inside other matches.
	 * <p>
	 * This method can be expensive as the entire tree gets traversed.
	 * <p>
	 * For example:
	 * <p>
	 * Elements aElements=findEvery("&lt;a href=#music");//find all a tags with a href attribute value matching #music.
	 */
	public Elements findEvery(String punchPattern) {
		if (selectorSyntaxEnabled && punchPattern.trim().startsWith("<")) {
			Element searchResults = new Element("searchResults", 1);
			punchPattern=punchPattern.replaceAll("^\\s*<\\s", "<null ");
			Element punch = UserAgent.parse(punchPattern);
			Element punchElement = null;
			try {
				punchElement = punch.getElement(0);
			} catch (NodeNotFound e1) {
				IOUtil.report("Element.findEvery; invalid query; query: " + punchPattern);
				return new Elements(searchResults);
			}

			String tagNameRegex = null;
			String tagName = punchElement.getName();
			if (!tagName.equals("null"))
				tagNameRegex = tagName;
			String textRegex = null;
			String searchText = punchElement.getText();
			if (!searchText.equals(""))
				textRegex = searchText;
			List<String> attributeNames = punchElement.getAttributeNames();
			Pattern textPattern = (textRegex == null ? null : Pattern.compile(textRegex));
			Map<String, Pattern> attributePatterns = new HashMap(attributeNames.size());
			for (int i = 0; i < attributeNames.size(); i++) {
				String name = attributeNames.get(i);
				Attribute attValue = punchElement.getAttributeObject(name);
				if (attValue != null) {
					String searchValue = attValue.getValue();
					attributePatterns.put(name, searchValue == null ? null : Pattern.compile("(?i)" + searchValue));
				} else {
					attributePatterns.put(name, null);
				}
			}
			Pattern tagNamePattern = (tagNameRegex == null ? null : Pattern.compile("(?i)" + tagNameRegex));
			// Search type 1 keeps searching inside matches, so an element and a matching
			// descendant are both returned.
			searchAttributes(this, tagNamePattern, attributePatterns, textPattern, searchResults, 1, SearchScope.ALL_CHILDREN, null, null);
			return new Elements(searchResults);
		} else {
			Element searchResults = new Element("searchResults", 1);
			searchAttributes(this, punchPattern == null ? null : Pattern.compile("(?i)" + punchPattern), null, null, searchResults, 1, SearchScope.ALL_CHILDREN, null, null);
			return new Elements(searchResults);
		}
	}

	// searchType: 1 = include nested matches, 2 = exclude nested matches, 3 = return first match
	private static void searchAttributes(Element anchor, Pattern aTagNamePattern, Map<String, Pattern> patterns, Pattern textPattern, Element searchResults, int searchType, SearchScope aSearchScope, Node searchStart, Node searchEnd) {

		// recursive
		List<Node> children = anchor.children;
		for (int i = 0; i < children.size(); i++) {
			boolean matched = false;
			Node current = children.get(i);

			if (isElement(current)) {
				Element e = (Element) current;

				// first we need to check match
				boolean found = true;

				// A null tag pattern matches every element. Otherwise matches() must cover the
				// whole lower-case name, so "t[dh]" finds td and th, but "t" finds neither.
				if (aTagNamePattern == null ? false : !aTagNamePattern.matcher(e.getName()).matches()) {
					found = false;
				} else {
					if (found && patterns != null) {
						Iterator<String> it = patterns.keySet().iterator();
						while (found && it.hasNext()) {
							String name = it.next();
							{
								Pattern p = patterns.get(name);
								if (p == null) {
									// A null pattern comes from an example attribute written
									// without a value, such as "<input disabled>". It only
									// requires the attribute to be present, with or without a
									// value.
									found = (e.hasKeyword(name) ? true : false);
								} else {
									String attValue = e.getAttx(name);
									// getAttx returns "" both for a missing attribute and for one
									// without a value, so a pattern that accepts the empty string,
									// such as ".*", also matches elements that lack the attribute.
									found = p.matcher(attValue).matches();
								}
							}
						}
					}

					if (found) {
						// find() is used, so the pattern may match any part of this element's own
						// text nodes, case-sensitively. Text inside nested elements is not
						// searched.
						if (textPattern != null && !textPattern.matcher(e.getText()).find()) {
							found = false;
						}
					}

					if (found) {
						if (searchType == 2) {
							if (e.isBetween(searchStart, searchEnd)) {
								searchResults.appendChild(e, false); // keep the match's parent unchanged
								matched = true; // nested descendants of a match are excluded
							}
						} else if (searchType == 1) {
							if (e.isBetween(searchStart, searchEnd)) {
								searchResults.appendChild(e, false); // keep the match's parent unchanged
							}
						} else if (searchType == 3) {
							if (e.isBetween(searchStart, searchEnd)) {
								searchResults.appendChild(e, false); // keep the match's parent unchanged
								// This return only leaves the current level, so an enclosing level
								// may still append later matches. Element 0 of searchResults is
								// always the first match in document order.
								return;
							}
						}

					}
				}

				if (!matched) { // don't recurse if an outer element has been matched...
					if (aSearchScope == SearchScope.ALL_CHILDREN) {
						searchAttributes(e, aTagNamePattern, patterns, textPattern, searchResults, searchType, aSearchScope, searchStart, searchEnd);// recursive
					}
				}
			}

		}

	}

	/**
	 * Get a list of the attribute names.
	 */
	public List<String> getAttributeNames() {
		if (attributes != null) {

			ArrayList<String> results = new ArrayList();
			ArrayList<String> keys = new ArrayList<String>();
			// Names are returned as written, in insertion order.
			keys.addAll(attributes.keySet());
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				Attribute attribute = getAttributeObject(key);
				String name = attribute.getName();
				results.add(name);
			}

			return results;
		} else {
			return new ArrayList(0);
		}

	}

	private Attribute getAttributeObject(String attName) {
		if (attributes == null) {
			return null;
		} else {
			attName = attName.toLowerCase();
			return attributes.get(attName);
		}
	}

	/**
	 * Get an attribute value. If it doesn't exist an empty String is returned.
	 */
	public String getAttx(String attributeName) {
		try {
			// "" is returned for a missing attribute, a valueless one and an empty value alike;
			// use hasAttribute to test presence.
			return getAt(attributeName);
		} catch (NodeNotFound e) {
			return "";
		}
	}

	/**
	 * Returns true if this element has a matching key.
	 */
	public boolean hasKeyword(String attributeName) {
		if (attributes == null) {
			return false;
		} else {
			attributeName = attributeName.toLowerCase();
			return attributes.containsKey(attributeName);
		}
	}

	/**
	 * Get an attribute value or throw an exception if it doesn't exist.
	 */
	public String getAt(String attName) throws NodeNotFound {
		if (attributes != null) {
			Attribute attribute = attributes.get(attName.toLowerCase());
			if (attribute == null) {
				throw new NodeNotFound("Element.getAt; non-existent attributeName; attributeName: " + attName);
			}
			// A valueless attribute such as "checked" exists but still makes getAt throw.
			String attValue = attribute.getValue();
			if (attValue != null)
				return attValue;
			else
				throw new NodeNotFound("Element.getAt; no attribute value for attributeName; attributeName: " + attName);
		} else
			throw new NodeNotFound("Element.getAt; non-existent attributeName; attributeName: " + attName);
	}

	/**
	 * Set the value of an attribute name. The attributeValue can be set to null to indicate an attribute without a value.
	 */
	public void setAttribute(String attributeName, String attributeValue) {
		// A null value is always stored with quote type 1 and a non-null value with quote type 3.
		if (attributeValue == null) {
			setAttribute(attributeName, attributeValue, 1);
		} else {
			setAttribute(attributeName, attributeValue, 3);
		}
	}

	/**
	 * Set the value of an attribute name and the quote type. The quoteType must be 1, 2 or 3; otherwise the call is reported and ignored.
	 */
	public void setAttribute(String attributeName, String attributeValue, int quoteType) {
		if (quoteType != 2 && quoteType != 3 && quoteType != 1) {
			IOUtil.report("Element.setAttribute(String,String,int); invalid quoteType; quoteType: " + quoteType);
			// An invalid quote type leaves the attribute unchanged.
			return;
		}
		String key = attributeName.toLowerCase();
		if (attributes == null) {
			attributes = new LinkedHashMap(10);
		}

		// Putting an existing key keeps its place in the order but replaces the stored name.
		// Setting "HREF" after "href" prints "HREF" in the same position.
		attributes.put(key, new Attribute(this, attributeName,attributeValue, quoteType));
	}

	final void setAttributeValue(String attributeValue, int quoteType) {
		// Needs a prior setAttributeName. The value then replaces that attribute under the same
		// written name.
		if (attributeValue == null || lastAttributeName == null || !(quoteType == 2 || quoteType == 3 || quoteType == 1)) {
			IOUtil.report("Element.setAttributeValue; invalid state; attributeValue/quoteType/lastModifiedAttName: " + attributeValue + "/" + quoteType + "/" + lastAttributeName);
		} else {
			setAttribute(lastAttributeName, attributeValue, quoteType);
		}

	}

	final void setAttributeName(String attributeName) {
		if (attributeName == null) {
			IOUtil.report("Element.setAttributeName; attributeName is null");
		}
		// The name is first stored without a value, so it stays valueless if no value follows.
		setAttribute(attributeName, null, 1);
		lastAttributeName = attributeName;

	}

	/**
	 * Remove case-insensitive attribute name.
	 */
	public Attribute removeAttribute(String attributeName) {
		String lookupName = attributeName.toLowerCase();
		if (attributes == null) {
			return null;
		} else {
			return attributes.remove(lookupName);
		}

	}

	/**
	 * Remove all attributes.
	 */
	public void removeAttributes() {
		if (attributes != null) {
			attributes.clear();
		}

	}

	/**
	 * Check if this element has the specified attribute.
	 */
	public boolean hasAttribute(String attributeName) {
		if (attributes == null) {
			return false;
		} else {
			String lookupName = attributeName.toLowerCase();
			return (attributes.get(lookupName) != null ? true : false);
		}
	}

	/**
	 * Access CSS in a style attribute.
	 */
	public String getInlineStyle(String cssAttributeName) {
		Map<String, String> styleMap = this.getInlineStyles();
		if (styleMap != null) {
			// The property name is lower-cased to match the map keys; an unset property gives
			// null.
			return styleMap.get(cssAttributeName.toLowerCase());
		} else
			return null;
	}

	/**
	 * Get the CSS style map for this element.
	 */
	public Map<String, String> getInlineStyles() {
		LinkedHashMap<String, String> styleMap = new LinkedHashMap();
		try {
			String css = this.getAt("style");
			// Example: "Color:Red; FONT-SIZE:12px;" gives {color=Red, font-size=12px}. Names are
			// lower-cased, and values are trimmed but keep their case; a value runs from the first
			// ":" to the ";", so it may hold colons itself. Parts without ":" are skipped. A
			// missing or valueless style attribute gives an empty map.
			String[] styles = css.split(";");
			for (int i = 0; i < styles.length; i++) {
				if (styles[i].indexOf(":") != -1) {
					String[] nv = styles[i].split(":", 2);
					styleMap.put(nv[0].trim().toLowerCase(), nv[1].trim());
				}
			}
		} catch (NodeNotFound e) {}
		return styleMap;
	}

	final void resolveUrls(String aBaseUrl, String[] tagNames, String[] attributeNames) {
		// baseUrl belongs to the element this was called on. The recursion below runs on it, so a
		// nested base tag changes it for the rest of the walk.
		baseUrl = aBaseUrl;
		resolveUrlAttributes(this, tagNames, attributeNames);

	}

	private void resolveUrlAttributes(Element anchor, String[] tagNames, String[] attNames) {
		resolved = false;
		boolean process = false;

		boolean isContentAttributeInHttpEquivMetadata = false;
		boolean checkUrl = false;
		String delay = "0";
		// With no tag names, the listed attributes of every element are resolved.
		if (tagNames.length == 0)
			process = true;
		// base tags are not processed
		if (anchor.getName().equals("base"))
			process = false;
		for (int i = 0; i < tagNames.length; i++) {
			// Tag names are compared in lower case because getName() always returns lower case.
			if (anchor.getName().equals(tagNames[i].toLowerCase())) {
				process = true;
			}

		}
		if (process) {
			for (int j = 0; j < attNames.length; j++) {
				String attName = attNames[j];
				// A missing attribute gives "" and is skipped below; attribute names match
				// case-insensitively.
				String urlCandidate = anchor.getAttx(attName);
				String key = attName.toLowerCase();

				Attribute attribute = (anchor.attributes == null ? null : anchor.attributes.get(key));
				// The rewritten attribute keeps its quote type; 1 is used only when no Attribute
				// object exists.
				int quoteType = (attribute == null ? 1 : attribute.getQuoteType());

				if (!urlCandidate.equals("")) {
					int semicolon = urlCandidate.indexOf(';');
					int equalsSign = urlCandidate.indexOf('=');
					if (anchor.getName().equalsIgnoreCase("meta")) {
						// For meta elements, no attribute is rewritten as a plain URL. Only a
						// content value that passes the refresh check below is changed.
						isContentAttributeInHttpEquivMetadata = true;
						if (attName.equalsIgnoreCase("content")) {
							// The value needs a ";", an "=" and at least one character after the
							// first "=".
							if (semicolon != -1 && equalsSign != -1 && urlCandidate.length() > equalsSign + 1) { // e.g. http-equiv="refresh" content="0;url=http://www.site.example/"
								checkUrl = true;
								delay = urlCandidate.substring(0, semicolon).trim();
								// Example: content="5; URL='next.html'" gives the prefix "5" and
								// the candidate "'next.html'". Its quotes are stripped next, and
								// the value becomes "5;url=" plus the resolved URL.
								urlCandidate = urlCandidate.substring(equalsSign + 1).trim();
								boolean singleQuote = (urlCandidate.startsWith("'") && urlCandidate.endsWith("'"));
								boolean doubleQuote = (urlCandidate.startsWith("\"") && urlCandidate.endsWith("\""));

								if (singleQuote || doubleQuote) {
									urlCandidate = urlCandidate.substring(1, urlCandidate.length() - 1);
								}
							}
						}
					}

					// If resolving throws, the exception is dropped and the attribute keeps its
					// old value.
					try {
						String url = UserAgent.toAbsoluteUrl(baseUrl, urlCandidate);
						if (checkUrl) {
							anchor.setAttribute(attName, delay + ";url=" + url, quoteType);
						} else if (!isContentAttributeInHttpEquivMetadata) {
							anchor.setAttribute(attName, url, quoteType);
						}
					} catch (Exception e) {
					}
				}

			}
		}
		if (anchor.getName().equals("base")) {
			// Only an href starting with "http" in any case, https included, replaces baseUrl. It
			// affects elements visited after this one in the depth-first walk, not earlier ones.
			if (anchor.getAttx("href").toLowerCase().startsWith("http")) {
				baseUrl = anchor.getAttx("href");
			}
		}

		List<Node> children = anchor.children;
		for (int i = 0; i < children.size(); i++) {
			Node current = children.get(i);
			if (isElement(current)) {
				Element e = (Element) current;
				resolveUrlAttributes(e, tagNames, attNames); // recursive
			}
		}
	}

	/**
	 * Remove this element, including its contents, from its parent.
	 */
	public void delete() {
		Element parent = getParent();
		this.addChildInternal(null);
		if (parent != null) {
			parent.children.remove(this);
		}
	}

	/**
	 * Delete an element, but leave its contents in place.
	 */
	public void erase() {
		Element parent = getParent();
		if (parent != null) {
			// The index is taken before delete, so the contents land where the element was: [a, X,
			// b] with X holding [c, d] becomes [a, c, d, b].
			int index = parent.children.indexOf(this);
			List<Node> nested = this.children;
			delete(); // detach from the parent
			for (int i = 0; i < nested.size(); i++) {
				Node n = nested.get(i);
				n.addChildInternal(parent);
			}
			parent.addChildren(index, nested);

		}
	}

	/**
	 * Save the outer HTML of this element to a file in the working directory, using the UTF-8 character encoding.
	 * This method will throw an IOException on an error.
	 */
	public void saveAs(String aFileName) throws IOException {
		Charset charset = Charset.forName("UTF-8");
		String userFolder = System.getProperty("user.dir");
		// The name is always appended to the working directory, e.g. "out/page.html" becomes
		// "<user.dir>/out/page.html". The folder must already exist, or opening the stream throws.
		FileOutputStream fos = new FileOutputStream(new File(userFolder + '/' + aFileName));
		OutputStreamWriter osw = new OutputStreamWriter(fos, charset);
		PrintWriter out = new PrintWriter(osw);
		out.println(this.outerHTML());
		// Closing the PrintWriter also closes osw and fos; the later closes have no further
		// effect.
		out.close();
		osw.close();
		fos.close();
	}


	/**
	 * Save the outer XML of this element to a file in the working directory, using the UTF-8 character encoding.
	 * This method will throw an IOException on an error.
	 */
	public void saveAsXML(String aFileName) throws IOException {
		Charset charset = Charset.forName("UTF-8");
		String userFolder = System.getProperty("user.dir");
		FileOutputStream fos = new FileOutputStream(new File(userFolder + '/' + aFileName));
		OutputStreamWriter osw = new OutputStreamWriter(fos, charset);
		PrintWriter out = new PrintWriter(osw);
		out.println(this.outerXML());
		out.close();
		osw.close();
		fos.close();

	}


	/**
	 * Get the text inside a text block of an Element.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < children.size(); i++) {
			Node current = children.get(i);
			// Only direct text children count, so <p>a<b>b</b>c</p> gives "ac".
			if (current.getType() == TEXT_TYPE) {
				sb.append(current.toString());
			}
		}

		return sb.toString();
	}

	/**
	 * Retrieves all text within this element and its descendants, without scripts and comments.
	 */
	public String innerText() {
		StringBuilder sb = new StringBuilder();
		// With no join string, adjacent texts run together: the same example gives "abc". Scripts
		// and comments are left out.
		appendText(this, null, sb, null, null, true, false, false, false); // don't prefix with space for first
		return sb.toString();
	}

	// text of the nodes between start and end
	private String innerTextBetween(String joinStr, Node start, Node end, boolean inclusive) {
		StringBuilder sb = new StringBuilder();
		appendText(this, null, sb, start, end, inclusive, false, false, false); // don't prefix with space for first
		return sb.toString();
	}

	/**
	 * Get the inner text within this Element, with text nodes joined by joinStr.
	 * Scripts are skipped if excludeScripts is true; HTML entities are unescaped if unescapeEntities is true.
	 */
	public String innerText(String joinStr, boolean excludeScripts, boolean unescapeEntities) {
		StringBuilder sb = new StringBuilder();
		// The join string goes between texts, never before the first: " " gives "a b c" for the
		// example above.
		appendText(this, joinStr, sb, null, null, true, false, !excludeScripts, false);// don't prefix with space for first
		if (unescapeEntities)
			return HtmlEntities.unescape(sb.toString());
		return sb.toString();
	}

	// returns whether the next text needs the join string before it
	private boolean appendText(Element anchor, String joinStr, StringBuilder sb, Node searchStart, Node searchEnd, boolean inclusive, boolean includeComments, boolean includeScripts, boolean prefixJoinStr) {
		List<Node> children = anchor.children;
		for (int i = 0; i < children.size(); i++) {
			Node current = children.get(i);
			if (current.getType() == TEXT_TYPE && current.isBetween(searchStart, searchEnd, inclusive)) {
				if (prefixJoinStr && joinStr != null) {
					sb.append(joinStr);
				}
				sb.append(current.toString());
				prefixJoinStr = true;
			} else if (isElement(current)) {
				Element e = (Element) current;
				// A script's whole subtree is skipped unless includeScripts is set.
				if (!e.getName().equals("script") || (e.getName().equals("script") && includeScripts)) {
					prefixJoinStr = appendText(e, joinStr, sb, searchStart, searchEnd, inclusive, includeComments, includeScripts, prefixJoinStr);
				}
			} else if (current.getType() == COMMENT_TYPE) {
				if (includeComments && current.isBetween(searchStart, searchEnd, inclusive)) {
					if (prefixJoinStr && joinStr != null) {
						sb.append(joinStr);
					}
					sb.append(current.toString());
					prefixJoinStr = true;
				}
			}
		}
		return prefixJoinStr;
	}

	/**
	 * Check if this node has text adjacent to it. In the specified text, whitespace between words is replaced by variable length whitespace quantifiers (\s*) therefore if you specify the element text "a b c" it will match "a b c" and "a       b c"
	 * @param orientation -1 to check the text before this element, 1 to check the text after it.
	 */
	public boolean hasTextAdjacent(String text, short orientation) {

		// Example: "a  b c" becomes "\s*a\s*b\s*c\s*", which also matches "abc". Other characters
		// keep their regex meaning.
		String t = text.trim().replaceAll("\\s+", "\\\\s*");
		t = "\\s*" + t + "\\s*";
		if (orientation == Label.LEFT) {
			t = "(?i)" + t + "$";
			Element root = this.getRoot();
			// This is the root's text up to, but not including, this element; "$" makes the match
			// end right before it.
			String s = root.innerTextBetween(null, null, this, false);
			return Pattern.compile(t).matcher(s).find();

		} else if (orientation == Label.RIGHT) {
			t = "(?i)^" + t;
			Element root = this.getRoot();
			// This is the text from the first node after this element's subtree to the end, so the
			// element's own text is left out; "^" anchors the match there.
			String s = root.innerTextBetween(null, this.nextNonDescendantNode(), null, true);
			return Pattern.compile(t).matcher(s).find();
		} else {
			IOUtil.report("Element.hasTextAdjacent; invalid orientation; orientation:" + Label.orientationToString(orientation));
			return false;
		}
	}

	/**
	 * Get the tag as HTML, including its attributes.
	 */
	@Override
	public String toString() {
		StringBuilder attributeText = new StringBuilder();

		if (attributes != null) {
			Set<String> keys = attributes.keySet();// return name in same case as source and don't add an "=" sign if missing...
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String name = it.next();
				String origName = attributes.get(name).getName();
				String value = attributes.get(name).getHtmlValue();
				attributeText.append(" " + origName);
				if (value != null) {
					attributeText.append("=" + value);
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append('<');
		if (tagType == 2) {
			sb.append('/');
		}
		// Attribute names print as written; a valueless attribute prints without "=".
		sb.append(this.getName() + attributeText + ">");

		return sb.toString();
	}

	/**
	 * Get the tag as XML, including its attributes.
	 */
	@Override
	public String toXMLString() {
		StringBuilder attributeText = new StringBuilder();

		if (attributes != null) {
			Set<String> keys = attributes.keySet();// return name in same case as source and don't add an "=" sign if missing...
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String name = it.next();
				String origName = attributes.get(name).getName();
				String value = attributes.get(name).getXmlValue();
				attributeText.append(" " + origName);
				if (value != null) {
					attributeText.append("=" + value);
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append('<');
		if (tagType == 2) {
			sb.append('/');
		}
		sb.append(this.getName() + attributeText);

		// Only the XML form writes "/>", e.g. "<br/>"; toString never does.
		if (tagType == 3) {
			sb.append('/');
		}

		sb.append(">");

		return sb.toString();
	}

	/**
	 * Get the original html for this Element.
	 */
	public String outerHTML() {
		StringBuilder sb = new StringBuilder();
		appendHtml(this, null, sb, 0, 4, 1);
		return sb.toString();
	}

	/**
	 * Get the inner html for this Element.
	 */
	public String innerHTML() {
		StringBuilder sb = new StringBuilder();
		appendHtml(this, this, sb, 0, 4, 1);
		return sb.toString();
	}

	/**
	 * Get a String of nested elements in this element as HTML, one tag per line,
	 * indented two spaces per nesting level starting at indentLevel.
	 */
	public String innerHTML(int indentLevel) {
		StringBuilder sb = new StringBuilder();
		appendHtml(this, this, sb, indentLevel, 1, 1);
		return sb.toString();
	}

	/**
	 * Replace the contents of an element with the html.
	 */
	public void innerHTML(String newhtml){
		Element newInner=UserAgent.parse(newhtml);
		ArrayList<Node> children = newInner.children;
		// The old children are detached before the parsed top-level nodes become children of this
		// element.
		removeChildren();
		this.addChildren(0, children);
	}
	
	/**
	 * Get the original xml for this Element.
	 */
	public String outerXML() {
		StringBuilder sb = new StringBuilder();
		appendHtml(this, null, sb, 0, 2, 1);
		return sb.toString();
	}

	/**
	 * Get a String of this element as XML, one tag per line, indented two spaces per nesting level starting at indentLevel.
	 */
	public String outerXML(int indentLevel) {
		StringBuilder sb = new StringBuilder();
		appendHtml(this, null, sb, indentLevel, 3, 1);
		return sb.toString();
	}

	/**
	 * Get the inner xml in this Element.
	 */
	public String innerXML() {
		StringBuilder sb = new StringBuilder();
		appendHtml(this, this, sb, 0, 2, 1);
		return sb.toString();
	}

	/**
	 * Get the inner XML in this element, one tag per line, indented two spaces per nesting level starting at indentLevel.
	 */
	public String innerXML(int indentLevel) {
		StringBuilder sb = new StringBuilder();
		appendHtml(this, this, sb, indentLevel, 3, 1);
		return sb.toString();
	}

	/**
	 * Replace the contents of an element with the xml.
	 */
	public void innerXML(String newXml){
		Element newInner=UserAgent.parse(newXml,null,true,null);
		ArrayList<Node> children = newInner.children;
		removeChildren();
		addChildren(0, children);
	}

	// displayMode: 1 = indented HTML lines, 2 = XML on one line, 3 = indented XML lines, 4 = HTML on one line
	// outputTagType: 1 = omit end tags of self-closing and end tags, 2 = also omit form end tags, other = always write end tags
	private static void appendHtml(Node current, Node anchor, StringBuilder sb, int indentLevel, int displayMode, int outputTagType) {

		// Only the top call passes an anchor; recursive calls pass null, so only the outermost
		// node is omitted for inner HTML or XML.
		if (current != anchor) // do not append self (e.g. for innerHtml)
			{
			if (displayMode == 1 || displayMode == 3) {
				for (int i = 0; i < indentLevel; i++) {
					sb.append("  ");
				}
			}

			String out = null;
			if (displayMode == 1 || displayMode == 4) {
				out = current.toString();
			} else if (displayMode == 2 || displayMode == 3) {
				out = current.toXMLString();
			} else {
				IOUtil.report("Element.toStringBuilder(); unknown displayMode; displayMode: " +displayMode);
			}

			sb.append(out);
			if (displayMode == 1 || displayMode == 3) {
				sb.append("\n");
			}
		}

		if (Node.isElement(current)) {
			Element element = (Element) current;
			List<Node> children = element.children;
			// Children go one level deeper: outerXML(0) writes this tag unindented and its
			// children indented by two spaces.
			indentLevel++;
			for (int i = 0; i < children.size(); i++) {
				Node n = children.get(i);
				appendHtml(n, null, sb, indentLevel, displayMode, outputTagType);
			}
			indentLevel--;

			boolean appendEndTag;
			// With an anchor, the end tag is left out just as the start tag was.
			if (current == anchor) {
				appendEndTag = false;
			} else if (outputTagType == 1) {
				// Types 2 and 3 get no end tag, because a type 2 node already prints as "</name>"
				// and a type 3 tag closes itself.
				appendEndTag = element.tagType != 3 && element.tagType != 2;
			} else if (outputTagType == 2) {
				appendEndTag = element.tagType != 3 && element.tagType != 2 && !element.getName().equals("form");
			} else {
				appendEndTag = true;
			}

			if (appendEndTag) {
				if (displayMode == 1 || displayMode == 3) {
					for (int i = 0; i < indentLevel; i++) {
						sb.append("  ");
					}
				}

				// A bare type 2 element renders the end tag through the same toString/toXMLString
				// path, without attributes.
				Element endTag = new Element(element.getName(), 2);

				if (displayMode == 1) {
					sb.append(endTag.toString() + '\n');
				} else if (displayMode == 4) {
					sb.append(endTag.toString());
				} else if (displayMode == 2) {
					sb.append(endTag.toXMLString());
				} else if (displayMode == 3) {
					sb.append(endTag.toXMLString() + '\n');
				} else {
					System.err.println("error Element.toStringBuilder(): unknown displayMode");
					sb.append(endTag.toString());
				}
			}
		}
	}
}
