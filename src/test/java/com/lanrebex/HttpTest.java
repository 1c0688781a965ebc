/*
 * Tests the network-facing parts that work without a live agent: building form requests, resolving
 * relative URLs, reading Set-Cookie headers, keeping and saving cookies, and writing a body to
 * disk. One test starts a local server to show visit sends nothing once the trial check fails;
 * newUserAgent captures the expiry notice printed to standard error.
 */
package com.lanrebex;

import static org.junit.Assert.*;

import com.lanrebex.util.MultiMap;
import com.sun.net.httpserver.HttpServer;
import com.lanrebex.util.IOUtil;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Builds a UserAgent and returns what it printed to standard error. */
	static String newUserAgent(UserAgent[] out) {
		// Standard error goes to a buffer only while the agent is built; finally restores it even
		// if construction throws.
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			out[0] = new UserAgent();
		} finally {
			System.setErr(err);
		}
		return buffer.toString();
	}

	/** The request job from its start: the expired trial sets nothing up, so no request leaves. */
	@Test
	public void visitEndsAtTheTrialCheck() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free loopback port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Counts every request that arrives, so the test can show none did.
			hits.incrementAndGet();
			byte[] page = "<html><title>t</title></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			UserAgent[] ua = new UserAgent[1];
			assertTrue(newUserAgent(ua).contains("LANREBEX HAS EXPIRED!"));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// The expired agent throws before connecting, so the counter stays at zero.
			assertThrows(NullPointerException.class, () -> ua[0].visit(url));
			assertNull(ua[0].doc);
			assertEquals(0, hits.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void requestsMadeForForms() {
		MultiMap<String, String> pairs = new MultiMap<String, String>();
		pairs.put("q", "a+b");
		pairs.put("n", "1");
		// The pairs go in as given, a+b unchanged, and the fragment moves after the added query.
		HttpRequest get = HttpRequest.make(HttpRequest.GET_REQUEST, "http://localhost/s#top", (short) 11, pairs, null, null, null);
		assertEquals("http://localhost/s?q=a+b&n=1#top", get.asUrl());
		// the url's own query stays, before the fragment
		assertEquals("http://localhost/s?a=1&q=a+b&n=1#top",
				HttpRequest.make(HttpRequest.GET_REQUEST, "http://localhost/s?a=1#top", (short) 11, pairs, null, null, null).asUrl());
		assertEquals(11, get.getEnctype());
		assertTrue(get.getNameFilePairs().keySet().isEmpty());

		MultiMap<String, File> files = new MultiMap<String, File>();
		files.put("f", new File("upload.txt"));
		HttpRequest post = HttpRequest.make(HttpRequest.POST_REQUEST, "http://localhost/s", (short) 10, pairs, files, null, null);
		assertEquals(10, post.getEnctype());
		assertEquals("upload.txt", post.getNameFilePairs().getFirst("f").getName());
		// makePOST with only pairs gets enctype 11.
		assertEquals(11, HttpRequest.makePOST("http://localhost/s", pairs).getEnctype());
		// A GET given the extra string argument throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> HttpRequest.make(HttpRequest.GET_REQUEST, "http://localhost/", (short) 11, null, null, "body", null));
	}

	@Test
	public void absoluteUrlsKeepTheBasePort() throws Exception {
		String base = "http://host:8080/a/b.html";
		assertEquals("https://other.example/x", UserAgent.toAbsoluteUrl(base, "https://other.example/x"));
		assertEquals("http://other/z", UserAgent.toAbsoluteUrl(base, "//other/z"));
		// A root-relative path keeps host and port 8080; a plain name replaces the last path
		// segment, b.html becoming c.html.
		assertEquals("http://host:8080/login", UserAgent.toAbsoluteUrl(base, "/login"));
		assertEquals("http://host:8080/a/c.html", UserAgent.toAbsoluteUrl(base, "c.html"));
		assertEquals("http://host:8080/a/b.html#frag", UserAgent.toAbsoluteUrl(base, "#frag"));
		assertEquals("http://host:8080/a/b.html?q=1", UserAgent.toAbsoluteUrl(base, "?q=1"));
		// A base with no path resolves as if it ended in a slash.
		assertEquals("http://host/x", UserAgent.toAbsoluteUrl("http://host", "x"));
		assertThrows(Exception.class, () -> UserAgent.toAbsoluteUrl("not a url", "x"));
	}

	@Test
	public void cookieFromSetCookieHeader() throws Exception {
		Cookie c = new Cookie("http://www.example.com/dir/page",
				"sid=abc=1; Path=/; Domain=.example.com; Expires=Thu, 01-Jan-1970 00:00:00 GMT; HttpOnly");
		assertEquals("sid", c.getName());
		assertEquals("abc=1", c.getValue());
		assertEquals("/", c.getPath());
		assertEquals(".example.com", c.getDomain());
		assertTrue(c.getHttpOnly());
		assertTrue(c.isExpired());
		Cookie plain = new Cookie("http://host/p/q", "a=1");
		// Without Path the cookie takes the full request path /p/q, and without Domain the request
		// host.
		assertEquals("/p/q", plain.getPath());
		assertEquals("host", plain.getDomain());
		assertFalse(plain.isExpired());
		// A pair with no '=' and an unknown bare attribute both throw.
		assertThrows(Exception.class, () -> new Cookie("http://host/", "novalue"));
		assertThrows(Exception.class, () -> new Cookie("http://host/", "a=1; bogus"));
		assertEquals("/", new Cookie("http://host/p", "a=1; Max-Age=60; Path=/; SameSite=Lax").getPath());
		// English day and month names parse whatever the default locale (the pom runs the tests in German)
		assertFalse(new Cookie("http://host/", "a=1; Expires=Thu, 01-Jan-2099 00:00:00 GMT").isExpired());
	}

	@Test
	public void cookieJarReplacesSameNameAndPathAndSurvivesSaving() throws Exception {
		CookieJar jar = new CookieJar(newUserAgentQuietly());
		jar.addCookie(new Cookie("http://host/", "a=1; Path=/"));
		jar.addCookie(new Cookie("http://host/", "a=2; Path=/"));
		jar.addCookie(new Cookie("http://host/", "a=3; Path=/x"));
		// Same name and path replace an entry, a new path adds one; hosts match
		// case-insensitively, so HOST finds both.
		assertEquals(2, jar.get("HOST").size());
		assertEquals("2", jar.get("host").get(0).getValue());
		assertFalse(jar.removeCookie(new Cookie("http://other/", "a=1")));

		File file = folder.newFile("cookies.obj");
		// The jar survives a save and load through the file, the replaced value 2 still winning.
		jar.saveCookies(file);
		CookieJar loaded = new CookieJar(newUserAgentQuietly());
		loaded.loadCookies(file);
		assertEquals(2, loaded.getCookies().size());
		assertEquals("a=2", loaded.get("host").get(0).getNameValuePair());
	}

	/** The download step copies the body to the file as it comes, line breaks included. */
	@Test
	public void copyToFileKeepsLines() throws Exception {
		File file = folder.newFile("page.html");
		new HtmlParser(new NodeBuilder(new Filter(), new HtmlTagRules()))
				.parseReaderToFile(new BufferedReader(new StringReader("<p>a\nb</p>")), file);
		String nl = System.lineSeparator();
		assertEquals("<p>a" + nl + "b</p>" + nl, IOUtil.read(file));
	}

	static UserAgent newUserAgentQuietly() {
		// For tests that need an agent only for its settings; the printed notice is dropped.
		UserAgent[] ua = new UserAgent[1];
		newUserAgent(ua);
		return ua[0];
	}
}
