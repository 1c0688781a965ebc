/*
 * Tests forms, tables and meta tags on pages built by hand and wrapped in a Document, because the
 * expired agent parses nothing; tag, with and page assemble the tree, and searchForm builds one
 * form holding each kind of input.
 */
package com.lanrebex;

import static com.lanrebex.DomTest.el;
import static org.junit.Assert.*;

import com.lanrebex.component.Form;
import com.lanrebex.component.Table;
import com.lanrebex.util.MultiMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class FormTest {

	static Element tag(String name, String... attributes) {
		Element e = el(name);
		// Attributes come as name, value pairs, so the list must have an even length.
		for (int i = 0; i < attributes.length; i += 2)
			e.setAttribute(attributes[i], attributes[i + 1]);
		return e;
	}

	static Element with(Element parent, Node... children) {
		for (Node child : children)
			parent.addChild(child);
		return parent;
	}

	/** A page built by hand, as the expired parser can't build one; the UserAgent serves only its settings. */
	static Document page(Element... body) {
		// The tree is #root, html, body, then the given elements; the page URL carries a query.
		return new Document(HttpTest.newUserAgentQuietly(), "http://localhost/page?x=1", new MultiMap<String, String>(),
				el("#root", el("html", with(el("body"), body))), 0);
	}

	static Form searchForm(String... formAttributes) throws NotFound {
		Element form = with(tag("form", formAttributes),
				tag("input", "type", "text", "name", "q", "value", "a b"),
				tag("input", "type", "hidden", "name", "h", "value", "1"),
				tag("input", "type", "checkbox", "name", "c", "value", "yes"),
				tag("input", "type", "radio", "name", "r", "value", "x", "checked", null),
				tag("input", "type", "radio", "name", "r", "value", "y"),
				with(tag("select", "name", "s"), with(tag("option", "value", "1")), with(tag("option", "value", "2")),
						with(tag("option", "value", "3"))),
				with(tag("textarea", "name", "t"), new Text("hi")),
				tag("input", "type", "submit", "name", "go", "value", "Go"));
		return page(form).getForm("form");
	}

	/** The form job from its start: the expired UserAgent opens no page, so no form is found. */
	@Test
	public void openingAFormPageEndsAtTheTrialCheck() {
		// A one-slot array lets newUserAgent hand back the agent it builds.
		UserAgent[] ua = new UserAgent[1];
		assertTrue(HttpTest.newUserAgent(ua).contains("LANREBEX HAS EXPIRED!"));
		// With nothing set up, openContent throws and leaves doc null.
		assertThrows(NullPointerException.class, () -> ua[0].openContent("<form action=/s><input name=q></form>"));
		assertNull(ua[0].doc);
	}

	@Test
	public void requestHoldsOnlyCheckedBoxesAndButtons() throws SearchException {
		Form form = searchForm("action", "http://localhost/s");
		// Only checked boxes and the checked radio are sent, in page order, a space becoming +;
		// unchecked c and the button go are left out.
		assertEquals("http://localhost/s?q=a+b&h=1&r=x&s=1&t=hi", form.getRequest().asUrl());
		form.setCheckBox("c", true).setRadio("r", "y");
		assertEquals("http://localhost/s?q=a+b&h=1&c=yes&r=y&s=1&t=hi", form.getRequest().asUrl());
		form.setCheckBox("c", false);
		// Naming the button adds go=Go at the end; c is gone again once unchecked.
		assertEquals("http://localhost/s?q=a+b&h=1&r=y&s=1&t=hi&go=Go", form.getRequest("go").asUrl());
		assertThrows(NotFound.class, () -> form.setCheckBox("missing", true));
		assertThrows(NotFound.class, () -> form.setRadio("r", "z"));
		// no button matches, so nothing is sent
		assertThrows(NotFound.class, () -> form.submit("Stop"));
	}

	@Test
	public void formByButtonsNeedsEveryLabel() throws NotFound {
		Element form = with(el("form"), tag("input", "type", "submit", "value", "Go"),
				tag("input", "type", "button", "value", "Go"));
		Document doc = page(form);
		// Labels match without regard to case, go finding Go.
		assertSame(form, doc.getFormByButtons(new String[] {"go"}).element);
		// One form must carry every label, so Stop fails the search.
		assertThrows(NotFound.class, () -> doc.getFormByButtons(new String[] {"Go", "Stop"}));
	}

	@Test
	public void permutationsCoverEveryCombination() throws SearchException {
		Form form = searchForm("action", "http://localhost/s");
		form.addPermutationTarget("c");
		form.addPermutationTarget("s");
		// Two states of box c times three options of select s give 6 requests, each with its own
		// URL.
		List<HttpRequest> requests = form.getRequestPermutations();
		Set<String> urls = new HashSet<String>();
		for (HttpRequest request : requests)
			urls.add(request.asUrl());
		assertEquals(6, requests.size());
		assertEquals(6, urls.size());
	}

	@Test
	public void actionMethodAndEnctype() throws NotFound {
		HttpRequest post = searchForm("method", "POST", "enctype", "multipart/form-data").getRequest();
		assertEquals(HttpRequest.POST_REQUEST, post.getMethod());
		assertEquals(10, post.getEnctype());
		// without an action the form goes back to the page, less its query
		assertEquals("http://localhost/page", post.getUrl());
		// The pairs hold the raw value a b, not the + form asUrl shows.
		assertEquals("a b", post.getNameValuePairs().getFirst("q"));
	}

	@Test
	public void tableCellsByHeader() throws NotFound {
		Element total = with(tag("td", "colspan", "2"), new Text("Total"));
		Element score = with(el("th"), new Text("Score"));
		Element five = with(el("td"), new Text("5"));
		Element row = with(el("tr"), with(el("td"), new Text("Ann")), five);
		Table table = page(with(el("table"), with(el("tr"), with(el("th"), new Text("Name")), score), row,
				with(el("tr"), total))).getTable("table");
		// Header and row labels ignore case: score and ann pick the 5 cell.
		assertSame(five, table.getCell("score", "ann"));
		// Indexes are column then row from zero, and the colspan 2 cell answers for column 1 too.
		assertSame(total, table.getCell(1, 2));
		List<Element> column = table.getCol("Score").toList();
		// The Score column holds the header, 5 and, through its colspan, Total.
		assertEquals(3, column.size());
		assertSame(total, column.get(2));
		assertSame(row, five.getParent());
		// The colspan 2 cell fills both columns of the Total row, giving 2.
		assertEquals(2, table.getRow("Total").toList().size());
		assertThrows(NotFound.class, () -> table.getCol("Missing"));
		assertThrows(NotFound.class, () -> table.getCell(2, 1));
	}

	@Test
	public void metaRefresh() {
		Document doc = page(tag("meta", "http-equiv", "refresh", "content", "5; url=next.html"), tag("meta", "name", "x"));
		assertTrue(doc.metas[0].redirects());
		assertEquals(5, doc.metas[0].getRedirectDelay());
		assertEquals("next.html", doc.metas[0].getRedirectUrl());
		assertFalse(doc.metas[1].redirects());
	}

	/** getHyperlink searches with a selector, which goes through the parser and its trial check. */
	@Test
	public void hyperlinkSearchReachesTheTrialCheck() {
		Document doc = page(with(tag("a", "href", "/home"), new Text("Home")));
		// The selector parse finds nothing, so even a link with that text throws NotFound.
		assertThrows(NotFound.class, () -> doc.getHyperlink("Home"));
	}
}
