/*
 * Tests the tree layer directly, building trees by hand with el or by feeding NodeBuilder the
 * events HtmlParser would send, then checking tag rules, attribute quoting, searches, text
 * joining, navigation and editing. UserAgent.parse and selector searches stop at the trial check.
 */
package com.lanrebex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DomTest {

	/**
	 * Copies the children into an ArrayList, which can grow, unlike the fixed-size list
	 * Arrays.asList returns.
	 */
	static Element el(String name, Node... children) {
		return new Element(name, new ArrayList<Node>(Arrays.asList(children)));
	}

	/** The parse job from its start: the trial check keeps only the text before the first tag. */
	@Test
	public void parseKeepsTextBeforeFirstTagWhileTrialCheckHolds() {
		// Only the text before the first tag is kept, so the root holds one text node, lead, and
		// no elements.
		Element root = UserAgent.parse("lead<p class=x>body</p>tail");
		assertEquals(1, root.size());
		assertEquals("lead", root.getText());
		assertTrue(root.getChildElements().isEmpty());
		// input that ends right after '<' keeps its text, and the '<'
		assertEquals("lead<", UserAgent.parse("lead<").getText());
		// a selector search parses its example, so it reaches the same check and finds nothing
		final Element page = el("div", el("p", new Text("x")));
		// The selector goes through the same parse, so the search throws NodeNotFound although a p
		// is there.
		assertThrows(NodeNotFound.class, () -> page.findFirst("<p>"));
	}

	/** Feeds the events HtmlParser sends: "<x" a start tag, "</x" an end tag, else text. */
	static Element build(String... events) {
		NodeBuilder b = new NodeBuilder(new Filter(), new HtmlTagRules());
		// A text run is open before the first event and closed after the last, so leading and
		// trailing text count.
		b.beginText();
		for (String ev : events) {
			if (!ev.startsWith("<")) {
				b.appendString(ev);
				continue;
			}
			// Text is closed before a tag starts; the name then sits between beginTagName and
			// endOfElementName, and a new text run opens after endTag.
			b.endText();
			if (ev.startsWith("</")) b.startEndTag(); else b.startStartTag();
			b.beginTagName();
			b.appendString(ev.replaceAll("[</]", ""));
			b.endOfElementName();
			b.endTag(-1);
			b.beginText();
		}
		b.endText();
		return b.getDomBuilder().getRoot();
	}

	@Test
	public void tagRulesCloseImplicitlyAndIgnoreUnmatchedEndTags() {
		// The second li closes the first, div closes p, the unmatched span end tag is dropped and
		// br stays empty.
		assertEquals("<ul><li>a</li><li>b</li></ul><p>x</p><div>y</div>z<br>",
				build("<ul", "<li", "a", "<li", "b", "</ul", "<p", "x", "<div", "y", "</div", "z", "<br", "</span").innerHTML());
		// A new td closes the open td, and a new tr closes td and tr, splitting the cells into two
		// rows.
		assertEquals("<table><tr><td>1</td><td>2</td></tr><tr><td>3</td></tr></table>",
				build("<table", "<tr", "<td", "1", "<td", "2", "<tr", "<td", "3", "</table").innerHTML());
		// a void element holds nothing: the text after it stays in the paragraph
		Element p = build("<p", "a", "<img", "b", "</p").getChildElements().get(0);
		assertEquals(0, p.getChildElements().get(0).size());
		assertEquals("ab", p.getText());
	}

	@Test
	public void attributeEventsKeepTheirQuotes() {
		NodeBuilder b = new NodeBuilder(new Filter(), new HtmlTagRules());
		b.startStartTag();
		b.beginTagName();
		b.appendString("a");
		b.endOfElementName();
		String[] names = {"x", "y", "z", "w"};
		for (int i = 0; i < names.length; i++) {
			b.beginAttributeName();
			b.appendString(names[i]);
			b.endAttributeName();
			if (i == 3) break;
			// an unquoted, a single and a double quoted value
			if (i == 0) b.beginUnquotedValue(); else if (i == 1) b.beginSingleQuotedValue(); else b.beginDoubleQuotedValue();
			b.appendString("v" + i);
			b.endAttributeValue();
		}
		b.endTag(-1);
		Element a = b.getDomBuilder().getRoot().getChildElements().get(0);
		assertEquals("<a x=v0 y='v1' z=\"v2\" w></a>", a.outerHTML());
		assertEquals("<a x=\"v0\" y='v1' z=\"v2\" w></a>", a.outerXML());
		assertEquals("v1", a.removeAttribute("Y").getValue());
		assertFalse(a.hasAttribute("y"));
		// a style value runs to the ';', colons and all, and may be empty
		a.setAttribute("style", "background:url(http://x/y.png); color:");
		assertEquals("url(http://x/y.png)", a.getInlineStyles().get("background"));
		assertEquals("", a.getInlineStyles().get("color"));
	}

	@Test
	public void tagNameSearches() throws NotFound {
		Element spanA = el("span", new Text("a"));
		Element spanB = el("span", new Text("b"));
		Element inner = el("div", spanA);
		Element outer = el("div", inner, new Text(" "), spanB, el("p", new Text("c")));
		Element root = el("#root", outer);
		assertSame(spanA, root.findFirst("span"));
		// findEach stops at the first match on each branch, so inner is not counted; findEvery
		// finds both divs.
		assertEquals(1, root.findEach("div").toList().size());
		assertEquals(2, root.findEvery("div").toList().size());
		assertEquals(2, root.findEach("s.*").toList().size());
		assertSame(spanB, outer.getElement(1));
		assertEquals(1, outer.getEach("div").toList().size());
		assertThrows(NodeNotFound.class, () -> root.findFirst("table"));
		assertThrows(NodeNotFound.class, () -> outer.getElement(5));
		// search results leave each match under its own parent
		assertSame(inner, root.findEach("span").toList().get(0).getParent());
	}

	@Test
	public void innerTextJoinsTextsOfDifferentElements() {
		Element outer = el("div", el("div", el("span", new Text("a"))), el("span", new Text("b")),
				el("script", new Text("s")), new Text("c"));
		// With no arguments, texts are joined with nothing between and script text is left out.
		assertEquals("abc", outer.innerText());
		assertEquals("a b c", outer.innerText(" ", true, false));
		assertEquals("a|b|s|c", outer.innerText("|", false, false));
	}

	@Test
	public void navigation() throws NotFound {
		Element spanA = el("span", new Text("a"));
		Element inner = el("div", spanA);
		Element p = el("p");
		Element outer = el("div", inner, new Text("t"), p);
		assertSame(p, inner.nextSiblingElement());
		assertThrows(NodeNotFound.class, () -> p.nextSiblingElement());
		assertSame(inner, spanA.findNearestAncestor("div"));
		assertThrows(NodeNotFound.class, () -> spanA.findNearestAncestor("table"));
		assertTrue(spanA.isBefore(p));
		assertTrue(p.isAfter(spanA));
		assertFalse(p.isBefore(spanA));
		// An ancestor counts as before its descendants; an element outside the tree is not before
		// anything in it.
		assertTrue(inner.isBefore(spanA));
		assertFalse(spanA.isBefore(el("p")));
		assertSame(outer, spanA.getRoot());
	}

	@Test
	public void elementsListTheirElementsWithoutMovingThem() {
		Element cell = el("td");
		Element tr = el("tr", cell);
		List<Element> list = new ArrayList<Element>();
		list.add(cell);
		// Elements only lists: cell appears twice in the list yet keeps its parent, and tr still
		// holds one child.
		Elements listed = new Elements(list);
		listed.addChild(cell);
		assertEquals(2, listed.toList().size());
		assertSame(tr, cell.getParent());
		assertEquals(1, tr.size());
	}

	@Test
	public void editingTheTree() {
		Element b = el("b", new Text("x"), new Text("y"));
		Element p = el("p", new Text("1"), b, new Text("2"));
		// erase removes b but leaves its children in its place, giving 1xy2.
		b.erase();
		assertEquals("<p>1xy2</p>", p.outerHTML());
		Element i = el("i");
		p.addChild(i);
		// delete detaches i and clears its parent; p is back to its four children after the erase.
		i.delete();
		assertNull(i.getParent());
		assertEquals(4, p.size());
	}
}
