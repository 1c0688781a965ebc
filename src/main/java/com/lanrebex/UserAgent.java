/*
 * Runs HTTP requests for a scripted browser and turns each response into a parsed Document. Every
 * public send, visit or download call first builds a cookie header from cookieJar and, where a
 * stored directory matches, a Basic authorization header, then hands off to doHttpMethod, doPut,
 * doPost, doMultipartPost or doHead. Those open a connection through openConnection, report
 * outgoing and incoming headers to the registered HeaderListeners, and feed the body to the one
 * shared HtmlParser. After a response, Set-Cookie values go into cookieJar, a Basic challenge for
 * a known realm resends the request, and a Location header starts a GET with a raised hop count.
 * The fields headers, referer, response and doc always describe the latest exchange, so each call
 * depends on the ones before it.
 */
package com.lanrebex;

import com.lanrebex.util.Cache;
import com.lanrebex.util.CacheException;
import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UserAgent{
    /**
     * Response headers of the latest exchange, with names lowercased by the built-in listener; the
     * listener swaps in a new map at the start of every response, so values from different
     * responses never mix.
     */
    private MultiMap<String,String> headers = new MultiMap<String,String>();
    /**
     * Listeners in registration order; the fire methods walk it by index and call every listener
     * for every event.
     */
    private Vector headerListeners;
	/**
	 * Set to a fresh HttpResponse for each completed exchange and to null when the connection
	 * itself fails, so callers must check for null after an exception.
	 */
	public HttpResponse response = null;
	public UserAgentSettings settings = new UserAgentSettings();
	public Document doc = null;
	public CookieJar cookieJar;
	/**
	 * Filled by the built-in listener while response headers arrive, and printed as one block when
	 * settings.showHeaders is on.
	 */
	private StringBuilder responseHeaderLog = new StringBuilder();
	private StringBuilder requestHeaderLog = new StringBuilder();

	private ArrayList pendingFilters;

	/**
	 * Tag and attribute names whose URL values are made absolute against the page URL after every
	 * fetch, and in the static parse when a base URL is given.
	 */
	private static final String[] urlTags = new String[]{"a","img","form", "meta","frame","area","link","iframe","script","body","table","td","th"};
	private static final String[] urlAttributes = new String[]{"src","href", "action","content", "background", "usemap"};
	/**
	 * Built once when the class loads and shared by all agents; the same text must appear in the
	 * Content-Type header and in every part separator of a multipart body.
	 */
	private static final String multipartBoundary = "===" + System.currentTimeMillis() + "===";
	/**
	 * Matches a scheme of at least two letters or hyphens followed by a colon, ignoring case:
	 * "http:" and "javascript:" match, while "a:" or "svn+ssh:" do not.
	 */
	private static final Pattern absoluteUrlPattern = Pattern.compile("^(?i)([a-z](?:[a-z]|-)+):");
	private HtmlParser parser;
	private String referer = null;
	/**
	 * Keys are ProtectedDir values of realm plus directory; lookups build a new key, so finding an
	 * entry relies on how ProtectedDir compares keys rather than on identity.
	 */
	private HashMap<ProtectedDir, BasicCredentials> basicAuthenticators = null;
	/**
	 * A proxy is used only when this host is non-null and proxyPort is non-zero.
	 */
	private String proxyHost = null;
	private int proxyPort = 0;
	
	/**
	 * setCache keeps this field and cacheEnabled in step: a null cache turns caching off, a
	 * non-null one turns it on.
	 */
	private Cache cache = null;
	private boolean cacheEnabled = false;
	
	/**
	 * Accepts every certificate chain without any check; installed on an HTTPS connection only
	 * when settings.checkSSLCerts is false.
	 */
	private TrustManager[] trustAllManagers = new TrustManager[]{
			new X509TrustManager() {
				@Override
		        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		            return null;
		        }
				@Override
		        public void checkClientTrusted(X509Certificate[] certs, String authTypeString) {}
				@Override
		        public void checkServerTrusted(X509Certificate[] certs, String authTypeString) {}
			} 
		};
	
	/**
	 * Defaults read when the agent is built and set back explicitly on every HTTPS connection
	 * while certificates are checked.
	 */
	private SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	/**
	 * Accepts any host name for any session; paired with trustAllManagers when certificate checks
	 * are off.
	 */
	private HostnameVerifier trustAllVerifier = new HostnameVerifier() {
		@Override
        public boolean verify(String hostName, SSLSession session) {
            return true;
        }
    };
    
    /**
     * Built-in listener that keeps the headers map and both header logs in step with each
     * exchange; the constructor registers it first.
     */
    private HeaderListener headerListener = new HeaderListener() {
		@Override
		public final void headerReceived(String name, String value) {
			responseHeaderLog.append(name + ": " + value + "\n");
			// Lowercasing the name is what lets the rest of the class look up "content-type",
			// "location" and similar keys directly; repeated names add values instead of replacing
			// them.
			headers.put(name.toLowerCase(), value);
		}

		@Override
		public final void headerSent(String name, String value) {
			requestHeaderLog.append(name+": " + value + "\n");
		}

		@Override
		public final void startOutgoing(String urlStr) {
			// Each request starts a new log, so the printed block holds only the headers of the
			// current request.
			requestHeaderLog = new StringBuilder();
		}

		@Override
		public final void endOutgoing() { 
			if (settings.showHeaders) {
				System.out.println("Request Headers:\n" + requestHeaderLog.toString());
			}
		}

		@Override
		public final void startIncoming() { 
			// A new map, not a cleared one, so the headers of the previous response never leak
			// into the new one.
			headers = new MultiMap<String,String>();
			responseHeaderLog = new StringBuilder();
		}

		@Override
		public final void endIncoming() { 
			if (settings.showHeaders) {
				System.out.println("Response Headers:\n" + responseHeaderLog.toString());
			}
		}
    };
			
	/**
	 * Sets up the cookie jar, the parser with the default Filter and HtmlTagRules, the
	 * authenticator map, the filter list and the listener list.
	 */
	public UserAgent(){
		Date expireDate = new Date(114,1,1);
		Date currentDate = new Date();
		// Compares the current time with a fixed date built by the deprecated year-offset Date
		// constructor; when it has passed, only an error is printed and none of the fields in the
		// else branch are set, so the agent has no parser, cookie jar or listener list.
		if (currentDate.getTime() > expireDate.getTime()){
			System.err.println("LANREBEX HAS EXPIRED! [http://software.example]");
		}
		else{
			cookieJar = new CookieJar(this);
			parser = new HtmlParser(new NodeBuilder(new Filter(), new HtmlTagRules()));
			referer = null;
			basicAuthenticators = new HashMap<ProtectedDir, BasicCredentials>();
			pendingFilters = new ArrayList(); 
			
			headerListeners = new Vector();
			// Registered before any caller can add a listener, so by the time a caller's listener
			// sees headerReceived, the headers map already holds that value.
			addHeaderListener(headerListener);
		}
	}
	
	/**
	 * Returns the map of the latest response; the url argument is not consulted.
	 */
	public MultiMap<String,String> getHeaders(String url) {
	    return headers;
	}
	
	/**
	 * Removes the DOM builder's filter so the next parse runs without it; the request paths call
	 * this when settings.enableDefaultDTD is false, and the argument is not consulted.
	 */
	private UserAgent clearFilter(FilterWrapper tagRules) {
		parser.getBuilder().getDomBuilder().setFilter(null);
		return this;
	}
	
	
	/**
	 * Installs a callback on the node builder; it applies to every later parse by this agent until
	 * removeFilter is called.
	 */
	public UserAgent setFilter(FilterCallback filterCallback) {
		parser.getBuilder().setCallback(filterCallback);
		return this;
	}
    
    /**
     * Returns the callback that was active and puts a plain Filter back in its place, so the
     * builder is never left without a callback.
     */
    public FilterCallback removeFilter() {
        FilterCallback old = parser.getBuilder().getCallback();
        parser.getBuilder().setCallback(new Filter());
        return old;
    }
	
	public UserAgent setCache(Cache cache) {
	    this.cache = cache;
	    // A null cache both clears the field and disables caching.
	    if (this.cache == null) {
	        this.disableCache();
	    } else {
	        this.enableCache();
	    }
	    return this;
	}
	
	public Cache getCache() {
        return cache;
    }

	public UserAgent enableCache() {
		cacheEnabled = true;
		return this;
	}

	public UserAgent disableCache() {
		cacheEnabled = false;
		return this;
	}
	
	
	public boolean cachingEnabled() {
		return cacheEnabled;
	}
	
	private void setDocument(Document doc){
		this.doc = doc;
		for (int i=0; i < pendingFilters.size(); i++){
			pendingFilters.get(i);
		}
	}
	
	/**
	 * The limit lives in the parser and applies to every later parse, from the network or from a
	 * string.
	 */
	public UserAgent setMaxContentSize(int size) {
	    parser.setMaxChars(size);
	    return this;
	}
	
	public int getMaxContentSize() {
	    return parser.getMaxChars();
	}
	
	
	/**
	 * Clearing the host also sets the port to -1; since openConnection needs a non-null host, a
	 * null host alone is enough to go direct.
	 */
	public UserAgent setProxyHost(String host) {
		proxyHost = host;
	    if (proxyHost == null) setProxyPort(-1);
	    return this;
	}
	
	public String getProxyHost() {
		return proxyHost;
	}

	public UserAgent setProxyPort(int port) {
		proxyPort = port;
	    return this;
	}
	
	public int getProxyPort() {
		return proxyPort;
	}

	
	/**
	 * Stores the credentials with a null directory; getBasicAuthenticationHeader skips such
	 * entries, so these credentials are first sent only after a 401 names the realm and
	 * sendAuthorization fills in the directory.
	 */
	public UserAgent addBasicAuthenticator(String realm, String userName, String password) {
		this.addBasicAuthenticator(realm, null, userName, password);
	    return this;
	}
	
	public UserAgent addBasicAuthenticator(String realm, String protectedDir, String userName, String password) {
		// The same key object is stored in the map and inside the credentials, so setting its
		// directory later through the credentials changes the map key as well.
		ProtectedDir key = new ProtectedDir(realm, protectedDir);
	    basicAuthenticators.put(key, new BasicCredentials(userName, password, key));
	    return this;
	}
	
	/**
	 * Removes every entry whose realm equals the argument exactly (case matters) and returns how
	 * many went; the iterator's own remove keeps the walk valid while the map shrinks.
	 */
	public int removeBasicAuthenticators(String realm) {
		int removedAuthenticators = 0;
		ProtectedDir key;
		for (Iterator<ProtectedDir> iterator = this.basicAuthenticators.keySet().iterator(); 
		iterator.hasNext();) {
			key = iterator.next();
			if (key.getName().equals(realm)) {
				iterator.remove();
				removedAuthenticators++;
			}
		}
		return removedAuthenticators;
	}
	

	private String getBasicAuthenticationHeader(String url) {
	    ProtectedDir key;
		String pDir;
		
	    for (Iterator<ProtectedDir> iterator = this.basicAuthenticators.keySet().iterator(); 
	    iterator.hasNext();) {
	        key = iterator.next();
			pDir = key.getProtectedDir();
	        if (pDir != null) {
	            try {
	                // When the directory cannot be resolved, the warning is printed and the raw
	                // stored string is used for the prefix test.
	                pDir = toAbsoluteUrl(url, pDir);
	            }
	            catch (Exception e) {
	                if (settings.showWarnings) {
	                    System.out.println("WARNING UserAgent.getBasicAuthenticationHeader; exception: " + e);
	                }
	            }
	            if (url.toLowerCase().startsWith(pDir.toLowerCase())) {
	                return "Basic " + basicAuthenticators.get(key).getCredentials();
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Listeners run after those already registered, in the order added.
	 */
	public UserAgent addHeaderListener(HeaderListener hl) {
		headerListeners.add(hl);
		return this;
	}	
	
	/**
	 * Removing the built-in listener also stops the headers map and the logs from being refreshed.
	 */
	public boolean removeHeaderListener(HeaderListener hl) {
		return headerListeners.remove(hl);
	}

	// headerType: 1 = response header, 2 = request header
	private void fireHeaderEvent(String name, String value, int headerType) {
		HeaderListener hl;
		// Every listener sees every header; an unknown type is reported once per listener and
		// nothing is delivered.
		for (int i=0; i < headerListeners.size(); i++) {
			hl = (HeaderListener) headerListeners.elementAt(i);
			if (headerType == 1) { 
				hl.headerReceived(name, value);
			}
			else if (headerType == 2) {
				hl.headerSent(name, value);
			}
			else {
				IOUtil.report("UserAgent.notifyHeaderListeners; unknown header type, headerType: " + headerType);
			}
		}			
	}

	// action: 3 = starting, 4 = finishing; headerType: 1 = response header, 2 = request header
	private void fireHeaderLifecycleEvent(int action, int headerType, String urlStr) {
		HeaderListener headerListener;
		for (int i=0; i < headerListeners.size(); i++) {
			headerListener = (HeaderListener) headerListeners.elementAt(i);
			if (action == 3) {
				if (headerType == 1) {
					headerListener.startIncoming();
				}
				else if (headerType == 2) {
					headerListener.startOutgoing(urlStr);
				}
				else {
					IOUtil.report("UserAgent.notifyHeaderListeners; unknown header type, headerType: " + headerType);
				}
			} 
			else if (action == 4) {
				if (headerType == 1) {
					headerListener.endIncoming();
				}
				else if (headerType == 2) {
					headerListener.endOutgoing();
				}
				else {
					IOUtil.report("UserAgent.notifyHeaderListeners; unknown header type, headerType: " + headerType);
				}
			}
			else {
				IOUtil.report("UserAgent.notifyHeaderListeners; unknown action, action: " + action);
			}
		}
	}

	
	/**
	 * Brackets each header pass with start and end notices so listeners can reset and then print.
	 * Request headers must be read before the connection opens, because HttpURLConnection refuses
	 * getRequestProperties once connected; that is why every request path calls this with type 2
	 * before writing a body or asking for the status.
	 */
	private void transferHeaders(HttpURLConnection connection, int headerType, String requestUrl) {
		if (headerType == 1) {
			fireHeaderLifecycleEvent(3, 1, null);
			String name;
			String value;
			int index;
			// Starts at index 1 because index 0 of an HttpURLConnection holds the status line with
			// a null key; the loop ends at the first null key.
			for(index = 1; null != (name = connection.getHeaderFieldKey(index)); index++) {
				value = connection.getHeaderField(index);
				fireHeaderEvent(name, value, 1);
			}
			fireHeaderLifecycleEvent(4, 1, null);
		}
		else if (headerType == 2) {
			fireHeaderLifecycleEvent(3, 2, requestUrl);
			String name;
			List values;
			String value;
			int index;
			// Each request property maps a name to a list of values, and every value is reported
			// as its own header.
			Map requestProperties = connection.getRequestProperties();
			for(Iterator iterator = requestProperties.keySet().iterator();
			iterator.hasNext();) {
				name = (String) iterator.next();
				values = (List) requestProperties.get(name);
				for (index=0; index < values.size(); index++) {
					value = (String) values.get(index);
					fireHeaderEvent(name, value, headerType);
				}
			}
			fireHeaderLifecycleEvent(4, 2, null);
		}
		else {
			IOUtil.report("UserAgent.notifyHeaderListeners; unknown headerType, headerType: " + headerType);
		}
	}
	
	/**
	 * The stored referer is sent as the Referer header of the next request; every successful fetch
	 * replaces it with the URL just loaded.
	 */
	public UserAgent setReferer(String referer) {
		this.referer = referer;
	    return this;
	}
	
	public String getReferer() {
		return referer;
	}
	
	/**
	 * Returns the referer, which after a fetch is the URL of the page just loaded and after
	 * openContent is the empty string.
	 */
	public String getLocation() {
        return getReferer();
    }
	
	public String getSource() {
		return parser.getOutput();
	}
	
	/**
	 * Parses with a fresh parser, so the agent's own parser, document and settings are left
	 * untouched.
	 */
	public static Element parse(String html) {
	    return parse(html,null,false,null);
	}
	
	/**
	 * A null callback falls back to a plain Filter; disableCleanup passes null tag rules so the
	 * markup is kept as written. URLs are made absolute only when baseUrl is neither null nor
	 * empty.
	 */
	public static Element parse(String html, String baseUrl, boolean disableCleanup, FilterCallback callback) {
	    if (callback==null) callback = new Filter();
	    HtmlTagRules rules = disableCleanup ? null : new HtmlTagRules(); 
    	final HtmlParser parser = new HtmlParser(new NodeBuilder(callback, rules));
	    
	    parser.parseString(html);
	    if (baseUrl != null && !baseUrl.equals("")) {
	        parser.getDomBuilder().getRoot().resolveUrls(baseUrl, urlTags, urlAttributes);
	    }
	    
	    return parser.getDomBuilder().getRoot();
	}
	
	/**
	 * Reads the whole file with settings.charset and parses it like fetched content.
	 */
	public Document open(File file) throws ResponseException, IOException {
	    return openContent(readFile(file));
	}
	
	/**
	 * Parses a string with no network exchange, so response is cleared and the Document gets a
	 * null URL and an empty header map. The referer becomes the empty string, which the next
	 * request sends as an empty Referer header since only null suppresses it.
	 */
	public Document openContent(String content) throws ResponseException {
	    response = null;
		if (!settings.enableDefaultDTD) {
	        clearFilter(null);
		}
	    
	    parser.parseString(content);
	    referer = "";
	    DomBuilder domBuilder = parser.getDomBuilder();
	    
	    setDocument(new Document(this, null, new MultiMap<String,String>(), domBuilder.getRoot(), domBuilder.getCharCount()));
	    
	    if (settings.autoRedirect) {
	        // Meta redirects start counting from zero here, because no HTTP hop came first.
	        doc.followMetaRedirect(0);
	    }
	    
	    return doc;
	}

	
	
	/**
	 * Dispatches a built request. GET, DELETE, HEAD and PUT take request.asUrl(), while POST uses
	 * getUrl() and sends its pairs in the body. Each branch reads cookies and Basic credentials
	 * for its own URL just before sending.
	 */
	public Document send(HttpRequest request) throws ResponseException {
		Document document;
		short method = request.getMethod();
		switch (method) {
			case HttpRequest.GET_REQUEST: {
				String url = request.asUrl();
				String cookieHeader = getCookieHeader(url);
				String basicAuthenticationHeader = getBasicAuthenticationHeader(url);
				document = doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, url, referer, cookieHeader, 
				basicAuthenticationHeader, request.getAdditionalHeaders(), request.getFile(), 0);
				break;
			}
			case HttpRequest.POST_REQUEST: {
				String url;
				String parameters;
				String cookieHeader;
				String basicAuthenticationHeader;
				// Encoding type 10 selects a multipart body, the same code openConnection uses for
				// multipart.
				if (request.getEnctype() == 10) {
					url = request.getUrl();
	                cookieHeader = getCookieHeader(url);
	                basicAuthenticationHeader = getBasicAuthenticationHeader(url);
	                document = doMultipartPost(proxyHost, proxyPort, url, request.getNameValuePairs(), 
	                request.getNameFilePairs(), referer, cookieHeader, basicAuthenticationHeader, 
	                request.getAdditionalHeaders(), 0);
				}
				else {
					url = request.getUrl();
					// Pairs are joined as name=value with "&" between them, and that string
					// becomes the body.
					parameters = request.getNameValuePairs().toString("=", "&", false, "");
					cookieHeader = getCookieHeader(url);
					basicAuthenticationHeader = getBasicAuthenticationHeader(url);
					document  = doPost(proxyHost, proxyPort, url, parameters, referer, cookieHeader, 
					basicAuthenticationHeader, request.getAdditionalHeaders(), 0);
				}
				break;
            }

			case HttpRequest.DELETE_REQUEST: {
				String url = request.asUrl();
				String cookieHeader = getCookieHeader(url);
				String basicAuthenticationHeader = getBasicAuthenticationHeader(url);
				document  = doHttpMethod(HttpRequest.DELETE_REQUEST, proxyHost, proxyPort, url, referer, cookieHeader, 
				basicAuthenticationHeader, request.getAdditionalHeaders(), request.getFile(), 0);
				break;
			}
			case HttpRequest.HEAD_REQUEST: {
				String url = request.asUrl();
				String cookieHeader = getCookieHeader(url);
				// HEAD sends no authorization header and yields no Document; the HttpResponse is
				// left in the response field and null is returned.
				doHead(proxyHost, proxyPort, url, referer, cookieHeader, request.getAdditionalHeaders());
				document = null;
				break;
			}
			case HttpRequest.PUT_REQUEST: {
				String content = request.getContent();
				String url = request.asUrl();
				String cookieHeader = getCookieHeader(url);
				String basicAuthenticationHeader = getBasicAuthenticationHeader(url);
				document  = doPut(proxyHost, proxyPort, url, content, referer, cookieHeader, 
				basicAuthenticationHeader, request.getAdditionalHeaders(), 0);
				break;
			}
			// An unknown method is only reported and yields a null Document instead of an
			// exception.
			default: {
				IOUtil.report("UserAgent.send, invalid method, method: " + HttpRequest.methodToString(method));
				document = null;
			}
		}
		return document;
	}


	public Document visit(String urlStr) throws ResponseException {
	    return visit(urlStr, 0);
	}
	
	/**
	 * maxRedirects is the starting hop count, not a limit: doHttpMethod compares it with
	 * settings.maxRedirects, so a value above that setting fails at once with a synthetic 409.
	 */
	public Document visit(String urlStr, int maxRedirects) throws ResponseException {
	    String cookieHeader = getCookieHeader(urlStr);
	    String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
	    return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, basicAuthenticationHeader, null, null, maxRedirects);
	}
	
    
    public Document sendGET(final String urlStr) throws ResponseException {
        String cookieHeader = getCookieHeader(urlStr);
        String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
        return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, basicAuthenticationHeader, null, null, 0);
    }
    
    /**
     * Each extra header is a "Name: value" string, parsed by toHeaderMap.
     */
    public Document sendGET(final String urlStr, final String ... headers) throws ResponseException {
        String cookieHeader = getCookieHeader(urlStr);
        String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
        return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, basicAuthenticationHeader, toHeaderMap(headers), null, 0);
    }
	
    
	
	/**
	 * Redirects and authorization retries re-enter doHttpMethod here; cookie and Basic headers are
	 * worked out again for the new URL, so cookies set by the previous response go out with it.
	 */
	private Document visitToFile(String urlStr, File file, int maxRedirects, String ... headers) throws ResponseException {
		// headers aren't used
	    String cookieHeader = getCookieHeader(urlStr);
	    String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
	    return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, basicAuthenticationHeader, toHeaderMap((String[])null), file, maxRedirects);
	}
	
	
	/**
	 * Splits each entry at its first colon: "Accept: text/html" gives key "Accept" and value
	 * "text/html", and "X-A:b:c" gives value "b:c". Only the value is trimmed, and a later entry
	 * with the same name replaces an earlier one. Entries without a colon, and null entries, are
	 * reported and skipped; a null array gives an empty map.
	 */
	private static Map<String, String> toHeaderMap(String[] headers) {
	    String header;
	    String[] s;
	    Map<String, String> map = new HashMap<String, String>();
	    if (headers != null) {
    	    for (int i=0; i < headers.length; i++) {
    	        if ((header = headers[i]) != null) {
        	        if ((s = header.split(":", 2)).length == 2) {
        	            map.put(s[0], s[1].trim());
        	        }
        	        else {
        	            IOUtil.report("UserAgent.toMap, invalid request header, header: " + header);
        	        }
    	        }
    	        else {
    	            IOUtil.report("UserAgent.toMap, invalid request header value, header: null");
    	        }
    	    }
	    }
	    return map;
	}
	
	
	/**
	 * A non-null file makes doHttpMethod skip the cache and accept any content type, writing the
	 * body to the file; the Document it returns is dropped.
	 */
	public void download(String urlStr, File file) throws ResponseException {
		String cookieHeader = getCookieHeader(urlStr);
		String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
		doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, 
		basicAuthenticationHeader, null, file, 0);
	}

	
	public Document sendDELETE(String urlStr) throws ResponseException {
	    String cookieHeader = getCookieHeader(urlStr);
		String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
		return doHttpMethod(HttpRequest.DELETE_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, 
		basicAuthenticationHeader, null, null, 0);
    }
	public Document sendDELETE(String urlStr, final String ... headers) throws ResponseException {
	    String cookieHeader = getCookieHeader(urlStr);
		String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
		return doHttpMethod(HttpRequest.DELETE_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, 
		basicAuthenticationHeader, toHeaderMap(headers), null, 0);
	}

	/**
	 * Runs a GET or DELETE: checks the hop count, tries the cache, sends, checks the status, picks
	 * a way to read the body by content type and encoding, then handles authorization, redirects
	 * and building the Document. When file is non-null the body goes to that file instead of only
	 * being parsed.
	 */
	private Document doHttpMethod(short requestMethod, String proxyHost, int proxyPort, String urlStr, String referer, String cookieHeader, String basicAuthenticationHeader, Map<String, String> additionalHttpHeaders, File file, int maxRedirects) throws ResponseException {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		Reader reader = null;
		BufferedReader bufferedReader = null;
		String methodString = null;
		String userAgentMethod = null;
		// Only GET and DELETE are expected here; any other code is reported and the method string
		// stays null.
		if (requestMethod == HttpRequest.GET_REQUEST) {
		    userAgentMethod = "UserAgent.sendGET";
			methodString = "GET";
		}
		else if (requestMethod == HttpRequest.DELETE_REQUEST) {
		    userAgentMethod = "UserAgent.sendDELETE";
		    methodString = "DELETE";
		}
		else {
			IOUtil.report("UserAgent.doHttpMethod, invalid requestMethod, requestMethod:" + HttpRequest.methodToString(requestMethod));
		}
		int statusCode;
		
		if (!settings.enableDefaultDTD) {
            clearFilter(null);
        }

		HttpResponse response = new HttpResponse(urlStr);
		
		// The count is the number of hops already taken. With settings.maxRedirects at 5, calls
		// with counts 0 to 5 proceed and the call with count 6 fails, so at most five redirects
		// are followed; the 409 status is made up locally and never came from a server.
		if (maxRedirects > settings.maxRedirects) {
		    response.setStatusCode(409);
		    response.setStatusMessage("Exceeded maximum allowable redirects (" + settings.maxRedirects + ").");
		    response.setSuccess(false);
		    this.response = response;
		    throw new ResponseException(userAgentMethod + "; response error", this.response, urlStr);
		}
		
        try {
			// The cache serves only GETs that are not downloads. A hit is parsed through
			// openContent, which clears response and sets referer to the empty string; then a
			// synthetic 200 response is stored and no connection, cookie or header event happens.
			if (cachingEnabled() 
			&& methodString.equals("GET")
			&& file == null) { // only use cache if not downloading
				String content;
				if ((content = cache.get(urlStr)) != null) {
					openContent(content);
					response.setSuccess(true);
					response.setStatusCode(200);
					this.response = response;
					return doc;
				}
				else {
					response.setSuccess(false);
				}
			}
			
			if (settings.showHeaders) {
				System.out.println("Requesting (" + methodString + " request): " + urlStr);
			}
			// The encoding code matters only for POST, and the content length -1 is not used for a
			// GET.
			connection = openConnection(proxyHost, proxyPort, urlStr, 
			methodString, (short) 11, referer, cookieHeader, basicAuthenticationHeader, 
			additionalHttpHeaders, -1);
			// Timeouts are in milliseconds: 20 seconds to connect and 30 seconds for each read.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			// Must come before getResponseCode, because request properties cannot be read once the
			// connection is open.
			transferHeaders(connection, 2, urlStr);

			statusCode = connection.getResponseCode(); // connects here if not connected
			response.setStatusCode(statusCode);
			response.setStatusMessage(connection.getResponseMessage());

			// Response headers are collected before the status is judged, so the headers map and
			// the cookie jar also reflect error responses.
			transferHeaders(connection, 1, null);
		    response.setHeaders(headers);
		    addCookies(urlStr, headers);

		    if (statusCode >= 400) {
				// The error body is read to its end and dropped.
				if ((inputStream = connection.getErrorStream()) != null) {
					IOUtil.toString(inputStream);
				}
				this.response = response;
				// For a 401 with stored credentials for the challenged realm, the request is
				// resent and the Document from that nested call is returned; otherwise the error
				// response travels in the exception.
				if (statusCode == 401 && sendAuthorization(headers, urlStr, null, requestMethod, file, maxRedirects)) {
					return doc;
				}
				throw new ResponseException(userAgentMethod + "; response error", response, urlStr);
		    }
			
			String contentType;
			if ((contentType = headers.getFirst("content-type")) == null) {
				// a body without a content type is taken as it comes
				inputStream = connection.getInputStream();
				// The charset always comes from settings.charset, whatever the server declares.
				parser.parseReaderToFile(new BufferedReader(new InputStreamReader(inputStream, Charset.forName(settings.charset))), file);
				inputStream.close();
			}
			else {
				String originalContentType = contentType;
				// Lowercased and cut at ";", so "Text/HTML; charset=UTF-8" is tested as
				// "text/html" and its charset parameter is dropped.
				contentType = originalContentType.toLowerCase();
				String[] contentTypeParts = contentType.split(";");
				// markup is parsed; any other type is only read when downloading to a file
				if (contentTypeParts[0].startsWith("text/html") 
				|| contentTypeParts[0].startsWith("text/xml") 
				|| contentTypeParts[0].endsWith("+xml")
				|| contentTypeParts[0].endsWith("+html")
				|| file != null) {
					String contentEncoding;
					// gzip and deflate bodies are unwrapped before decoding; any other encoding is
					// rejected unless the body is being saved to a file.
					if ((contentEncoding = headers.getFirst("content-encoding")) == null) {
						inputStream = connection.getInputStream();
						Charset charset = Charset.forName(settings.charset);
						reader = new InputStreamReader(inputStream, charset);
						bufferedReader = new BufferedReader(reader);
						parser.parseReaderToFile(bufferedReader, file);
						reader.close();
						inputStream.close();
					}
					else if (contentEncoding.startsWith("gzip")) {
						inputStream = connection.getInputStream();
						inputStream = new GZIPInputStream(inputStream);
						Charset charset = Charset.forName(settings.charset);
						reader = new InputStreamReader(inputStream, charset);
						bufferedReader = new BufferedReader(reader);
						parser.parseReaderToFile(bufferedReader, file);
						reader.close();
						inputStream.close();
					}
					else if (contentEncoding.startsWith("deflate")) {
						inputStream = connection.getInputStream();
						inputStream = new InflaterInputStream(inputStream);
						Charset charset = Charset.forName(settings.charset);
						reader = new InputStreamReader(inputStream, charset);
						bufferedReader = new BufferedReader(reader);
						parser.parseReaderToFile(bufferedReader, file);
						reader.close();
						inputStream.close();
					}
					else {
						// With a target file, a body in an unknown encoding is copied as raw
						// bytes, so the file holds the still-encoded data.
						if (file == null) {
							inputStream = connection.getInputStream();
							IOUtil.toString(inputStream);
							this.response = response;
							throw new ResponseException(userAgentMethod + "; response contains unsupported content-encoding (" + contentEncoding + ")", response, urlStr);
						}
						else {
							inputStream = connection.getInputStream();
							inputStream = new BufferedInputStream(inputStream);
							parser.parseStreamToFile((BufferedInputStream) inputStream, file);
							inputStream.close();
						}
					}
				}
				else {
					// script and stylesheet types are checked, but only text/plain is accepted
					boolean isScript = originalContentType.toLowerCase().startsWith("application/x-javascript") 
					|| originalContentType.toLowerCase().startsWith("text/x-js") 
					|| originalContentType.toLowerCase().startsWith("text/javascript") 
					|| originalContentType.toLowerCase().startsWith("application/javascript");
					if (!isScript && !originalContentType.startsWith("text/css")) {
						originalContentType.startsWith("text/plain");
					}
					// This check uses the header as received, not the lowercased copy, so case
					// matters here.
					if (!originalContentType.startsWith("text/plain")) {
						inputStream = connection.getInputStream();
						IOUtil.toString(inputStream);
						this.response = response;
						throw new ResponseException(userAgentMethod + "; response is of unsupported content type (" + originalContentType + ")", response, urlStr);
					}
					// A text/plain reply that carries a Location header has its body dropped; the
					// page will come from the redirect followed further down.
					List urls = headers.getIgnoreCase("location");
					if (urls.size() > 0) {
						inputStream = connection.getInputStream();
						IOUtil.toString(inputStream);
						this.response = response;
					}
					else {
						inputStream = connection.getInputStream();
						// Plain text goes through the same parser, so the result is still a
						// Document built from the parser's output.
						parser.parseReader(new BufferedReader(new InputStreamReader(inputStream, Charset.forName(settings.charset))));
						inputStream.close();
					}
				}
			}
		}
		catch(NullPointerException e){
			IOUtil.report(userAgentMethod + "; NullPointerException for location " + urlStr + "; e:\n" + IOUtil.stackTraceToString(e));
		}
		catch(IOException e){
		    InputStream errorStream = null;
		    if (connection!= null) {
				errorStream = connection.getErrorStream();
				try {
					IOUtil.toString(errorStream);
				}
				catch (IOException e2) {
				}
		    }
			this.response = null;
			if (e instanceof SSLHandshakeException 
			&& (e.toString().toLowerCase().indexOf("pkix path building failed") != -1)) {
			    throw new ResponseException(userAgentMethod + "; Connection error - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", this.response, urlStr);
			}
			else {
			    throw new ResponseException(userAgentMethod + "; Connection error", this.response, urlStr);
			}
		}
		catch (ResponseException e) {
			throw e;
		}
		catch (Exception e) {
			if (connection!= null) {
				InputStream errorStream = connection.getErrorStream();
				try {
					IOUtil.toString(errorStream);
				}
				catch (IOException e2) {
				}
			}
			this.response = null;
			throw new ResponseException(userAgentMethod + "; Connection error", this.response, urlStr);
		}
		
		this.response = response;
		DomBuilder domBuilder = parser.getDomBuilder();
		// The loaded URL becomes the Referer of the next request, and relative links in the page
		// are made absolute against it.
		this.referer = urlStr;
		domBuilder.getRoot().resolveUrls(urlStr, urlTags, urlAttributes);
	
		// Authorization is checked first, then a redirect, and only when neither starts a new
		// request is a Document built here; otherwise doc is whatever the nested request produced.
		// A www-authenticate header on a successful response can also trigger a resend.
		if (!sendAuthorization(headers, urlStr, null, requestMethod, file, maxRedirects)) {
			if (!followHttpRedirect(headers, urlStr, file, maxRedirects)) {
				setDocument(new Document(this, urlStr, headers, domBuilder.getRoot(), domBuilder.getCharCount()));
				
				if (cachingEnabled()) {
					try {
						// What is cached is the serialized DOM from innerHTML, not the raw body; a
						// later hit re-parses that text through openContent.
						cache.put(urlStr, doc.innerHTML());
					}
					catch (CacheException e) {
						IOUtil.report(userAgentMethod + ", CacheException for location "+ urlStr + "; e:\n" + IOUtil.stackTraceToString(e));
					}
				}
				
				if (settings.autoSaveAsHTML) {
					String content = doc.innerHTML();
					try {
						// Both autosaves write to fixed names under settings.outputPath, so each
						// fetch overwrites the file from the one before.
						IOUtil.write(new File(settings.outputPath + "/index.htm"), content);
					}
					catch(IOException e) {
						IOUtil.report(userAgentMethod + "; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				if (settings.autoSaveAsXML) {
					String content = doc.innerHTML();
					try {
						IOUtil.write(new File(settings.outputPath + "/index.xml"), content);
					}
					catch (Exception e) {
						IOUtil.report(userAgentMethod + "; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				
				if (settings.autoRedirect) {
					// The current hop count is passed on, so meta redirects continue from the same
					// count as HTTP redirects.
					doc.followMetaRedirect(maxRedirects);
				}
			}
		}
		
		return doc;
	}

	// encoding: 10 = multipart, 11 = url-encoded form, -1 = not applicable
	private HttpURLConnection openConnection(String proxyHost, int proxyPort, String urlString, String method, short encoding, String referer, String cookieHeader, String basicAuthenticationHeader, Map<String, String> additionalHttpHeaders, int contentLength) throws MalformedURLException, IOException, ProtocolException {
		// Builds and configures a connection but does not open it; the caller decides when it
		// connects by reading the status or opening the output stream.
		HttpURLConnection connection = null;
		
        URL url = new URL(urlString);
        String host = url.getHost();
		int port = url.getPort();
		if (port != -1) {
			host = host + ":" + port;
		}
		if (proxyHost != null && proxyPort != 0) {
			connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
		}
		else {
			connection = (HttpURLConnection) url.openConnection();
		}

		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			// With checks off, each HTTPS connection gets its own SSLContext built on the
			// accept-all manager, plus the accept-all host verifier; if building the context
			// fails, only a warning is printed and the connection keeps its defaults.
			if (!settings.checkSSLCerts) {
			    SSLContext ctx;
			    try {
	    		    ctx = SSLContext.getInstance("SSL");
	    	        ctx.init(null, trustAllManagers, new SecureRandom());
	    	        httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());
	    		    httpsConnection.setHostnameVerifier(trustAllVerifier);
			    }
			    catch (Exception e) {
	                if (settings.showWarnings) {
	                    System.out.println("java security exception: " + e);
	                }
			    }
			}
			else {
	            httpsConnection.setHostnameVerifier(defaultHostnameVerifier);
	            httpsConnection.setSSLSocketFactory(sslSocketFactory);
			}
		}
		
		// A body can be written only when output is enabled, so only POST and PUT turn it on.
		if (method.equals("POST") || method.equals("PUT")) {
			connection.setDoOutput(true);
		}
		connection.setRequestMethod(method);
		connection.setAllowUserInteraction(false);
		// This switch is static and applies to every HttpURLConnection in the JVM; with it off,
		// redirects come back as Location headers that followHttpRedirect handles itself.
		HttpURLConnection.setFollowRedirects(false);

		if (method.equals("POST")) {
			// The multipart Content-Type must carry the same boundary that doMultipartPost writes
			// between parts.
			if (encoding == 10) {
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + multipartBoundary);
				connection.setDoInput(true);
				connection.setUseCaches(false);
			}
			else { // normal
				connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				// For a form post the length is the character count of the parameter string passed
				// in by doPost.
				connection.setRequestProperty("content-length", "" + contentLength);
				connection.setRequestProperty("cache-control", "no-cache");
			}
		}
		else if (method.equals("PUT")) {
		}

		applyRequestHeaders(connection, referer, cookieHeader, basicAuthenticationHeader, host, additionalHttpHeaders);
		return connection;
	}

	/**
	 * Sets headers from the widest source to the narrowest: host, then
	 * settings.defaultRequestHeaders, then the caller's extra headers, then referer, cookie and
	 * authorization. A later call with the same name replaces an earlier one, so per-call headers
	 * win over the defaults, and the three computed headers win over both.
	 */
	private void applyRequestHeaders(HttpURLConnection connection, String referer, String cookieHeader, String basicAuthenticationHeader, String host, Map<String, String> additionalHttpHeaders) {
	    ArrayList keyList;
	    String key;
		connection.setRequestProperty("host", host);
		keyList = new ArrayList(settings.defaultRequestHeaders.keySet());
		for (int i=0; i < keyList.size(); i++) {
			key = keyList.get(i).toString();
			connection.setRequestProperty(key, settings.defaultRequestHeaders.get(key).toString());
		}
		if (additionalHttpHeaders != null) {
		    keyList = new ArrayList(additionalHttpHeaders.keySet());
	        for (int i=0; i < keyList.size(); i++) {
	            key = keyList.get(i).toString();
	            connection.setRequestProperty(key, additionalHttpHeaders.get(key).toString());
	        }
		}
		if (referer != null) {
			connection.setRequestProperty("referer", referer);
		}
		if (cookieHeader != null) {
			connection.setRequestProperty("cookie", cookieHeader);
		}
		if (basicAuthenticationHeader != null) {
			connection.setRequestProperty("authorization", basicAuthenticationHeader);
		}
	}


	/**
	 *  check for basic authentication requirement and resend request if password provided
	 */
	private boolean sendAuthorization(MultiMap<String,String> headers,
	String requestUrl, String postBody, short requestType, File file, int maxRedirects) throws ResponseException {
		// Handles a Basic challenge: reads the realm from the first www-authenticate header, finds
		// stored credentials, records the directory of the request and resends it. A true result
		// means a nested request has already replaced doc and response; false means the caller
		// should go on with the response it has.
		List authenticationHeaders;
		if ((authenticationHeaders = headers.getIgnoreCase("www-authenticate")).size() > 0) {
			String authenticateHeader;
			String authenticateHeaderLC;
 			if (authenticationHeaders.size() > 1) {
				if (settings.showWarnings) {
					System.out.println("WARNING UserAgent.sendAuthorization; multiple www-authenticate headers; requestUrl: " + requestUrl);
				}
			}
			authenticateHeader = ((String)authenticationHeaders.get(0)).trim();
			authenticateHeaderLC = authenticateHeader.toLowerCase(); 
			if (authenticateHeaderLC.startsWith("basic")) {
				// Indexes come from the lowercase copy, but the realm is cut from the original, so
				// its case is kept. Example: Basic realm="Admin Area" gives realmIndex 6, the
				// equals sign at 11 and quotes at 12 and 23, so the realm is "Admin Area". An
				// unquoted realm fails this parse.
				int realmIndex = authenticateHeaderLC.indexOf("realm", 5);
				int equalIndex = authenticateHeaderLC.indexOf("=", realmIndex+5);
				int firstQuoteIndex = authenticateHeaderLC.indexOf('"', equalIndex+1);
				int secondQuoteIndex = authenticateHeaderLC.indexOf('"', firstQuoteIndex+1);
				if (realmIndex == -1
				|| equalIndex == -1 
				|| firstQuoteIndex == -1 
				|| secondQuoteIndex == -1) {
					if (settings.showWarnings) {
						System.out.println("WARNING UserAgent.sendAuthorization; malformed www-authenticate (basic) header at " + requestUrl + ":\n" + authenticateHeader);
					}
					return false;
				}
				else {
					String realm = authenticateHeader.substring(firstQuoteIndex+1, secondQuoteIndex);
					BasicCredentials credentials;
					// A null result means no credentials for this realm and directory, and the
					// challenge is left unanswered.
					if ((credentials = basicAuthenticators.get(new ProtectedDir(realm, requestUrl))) != null) {
						if (credentials.getProtectedDir().getProtectedDir() != null) {// this authenticator has already been tried
							if (settings.showWarnings) {
								System.out.println("WARNING UserAgent.sendAuthorization; authenticator's realm:\n" + credentials.getProtectedDir().getProtectedDir() + "\nand requestUrl:\n" + requestUrl + "\nuser not authorized by authenticator, not resending.");
							}
							return false;
						}
						else {
							String dir;
							try {
								dir = getDir(requestUrl);
								credentials.getProtectedDir().setProtectedDir(dir);
							}
							catch (Exception e) {
								if (settings.showWarnings) {
									System.out.println("WARNING UserAgent.sendAuthorization; invalid requestUrl: " + e.toString() + ", proceeding");
								}
							}
							
							// The resend matches the original method: a GET keeps its target file
							// and hop count, a POST or PUT sends the same body again with no extra
							// headers, and a DELETE repeats with no extra headers.
							if (requestType == HttpRequest.GET_REQUEST) {
								visitToFile(requestUrl, file, maxRedirects, (String[])null);
							}
							else if (requestType == HttpRequest.POST_REQUEST) {
								sendPOST(requestUrl, postBody, (String[])null);
							}
							else if (requestType == HttpRequest.DELETE_REQUEST) {
							    sendDELETE(requestUrl, (String[])null);
							}
							else if (requestType == HttpRequest.PUT_REQUEST) {
								sendPUT(requestUrl, postBody, (String[])null);
							}
							else {
								if (settings.showWarnings) {
									System.out.println("WARNING UserAgent.sendAuthorization; unknown requestType: " + HttpRequest.methodToString(requestType));
								}
								return false;
							}
							return true;
						}
					}
					else { 
						// there's no authenticator for this
						return false;
					}
				}
			}
			else if (authenticateHeaderLC.startsWith("digest")) {
				if (settings.showWarnings) {
					System.out.println("WARNING UserAgent.sendAuthorization; unsupported www-authenticate (digest) header at " + requestUrl + ":\n" + authenticateHeader);
				}
				return false;
			}
			else if (authenticateHeaderLC.toUpperCase().startsWith("PASSPORT")) {
				if (settings.showWarnings) {
					System.out.println("WARNING UserAgent.sendAuthorization; non-negotiable passport www-authentication header at " + requestUrl + ":\n" + authenticateHeader);
				}
				return false;
			}
			else {
				if (settings.showWarnings) {
					System.out.println("WARNING UserAgent.sendAuthorization; malformed www-authenticate header at " + requestUrl + ":\n" + authenticateHeader);
				}
				return false;
			}
		}
		else {
			// there's no www-authenticate header
			return false;
		}
	}
	
 	private static String getDir(String urlStr) throws Exception {
		URL url;
		try {
			url = new URL(urlStr);
		}
		catch (Exception e) {
			throw new Exception("UserAgent.getDir; " + e.toString() + "; urlStr: " + urlStr);
		}
		String protocolPlusAuthority = url.getProtocol() + "://" + url.getAuthority();
		String path = url.getPath();
		int lastSlash;
		if ((lastSlash = path.lastIndexOf('/')) != -1) {
			path = path.substring(0, lastSlash);
		}
		else {
			path = "";
		}
		return protocolPlusAuthority + path;
	}
	

	/**
	 * Any response with a Location header is followed, whatever its status. Only the first value
	 * is used, resolved against the URL just loaded; if it cannot be resolved the current page is
	 * kept. The follow-up is always a GET, so a redirected POST or PUT arrives as a GET, and it
	 * keeps the target file while raising the hop count by one.
	 */
	private boolean followHttpRedirect(MultiMap<String,String> headers, String baseUrl, File file, int maxRedirects) throws ResponseException {
		List list;
		if ((list = headers.getIgnoreCase("location")).size() > 0) { // redirect
			if (list.size() > 1 && settings.showWarnings) {
				System.out.println("WARNING UserAgent.followHttpRedirect; multiple location headers; baseUrl: " + baseUrl);
			}
			String location = (String)list.get(0);
			String absoluteUrl;
			try {
				absoluteUrl = toAbsoluteUrl(baseUrl, location);
			}
			catch (Exception e) {
				return false;
			}
			visitToFile(absoluteUrl, file, maxRedirects + 1, (String[]) null);
			return true;
		}
		else {
			return false;
		}
	}


	//	  urlStr can be one of the following:
	//		  protocol://authority/abs_path
	//		  abs_path
	//		  rel_path
	//		  :protocol_part (e.g. javascript:)
	//		  ?query_part
	//		  #fragment_part
	//		  //authority/path
	//	  if the result can't be constructed, then an exception will be thrown
	
	static String toAbsoluteUrl(String baseUrlStr, String urlStr) throws Exception {
	    URL baseUrl, url;
		try {
			baseUrl = new URL(baseUrlStr);
		}
		catch (Exception e) {
			throw new Exception("UserAgent.toAbsoluteUrl(); invalid baseUrl; baseUrl: " + baseUrlStr);
		}
		
		try {
			// A string with a scheme prefix is returned unchanged without being checked; one
			// without a prefix is still tried as a full URL, and only when that throws is it
			// resolved against the base.
			if (absoluteUrlPattern.matcher(urlStr).find()) {
				return urlStr;
			}
			else {
				url = new URL(urlStr);
			}
		}
		catch (MalformedURLException e) {
			if (urlStr.startsWith("//")) {
				try {
					url = new URL(baseUrl.getProtocol() + ":" + urlStr);
				}
				catch (Exception e2) {
					throw new Exception("UserAgent.toAbsoluteUrl(); invalid urlStr; urlStr: " + urlStr);
				}
			}
			else if (urlStr.startsWith("/")) {
				try {
					url = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), urlStr);
				}
				catch (Exception e2) {
					throw new Exception("UserAgent.toAbsoluteUrl(); invalid urlStr; urlStr: " + urlStr);
				}
			}
			else {
				String baseUrlStrPath = baseUrl.getPath();
				int lastSlash;
				String newPath;
				if ((lastSlash = baseUrlStrPath.lastIndexOf('/')) == -1) {
					newPath = "/" + urlStr;
				}
				else if ((urlStr.startsWith("#") || urlStr.startsWith("?")) && !baseUrlStrPath.endsWith("/")) {
					newPath = baseUrlStrPath + urlStr;
				}
				else {
					// Otherwise the base file name is replaced: "/a/b.html" keeps "/a" and appends
					// "/c.html".
					newPath = baseUrlStrPath.substring(0, lastSlash);
					newPath = newPath + "/" + urlStr;
				}
				try {
					url = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), newPath);
				}
				catch (Exception e2) {
					throw new Exception("UserAgent.toAbsoluteUrl(); invalid args; baseUrlStr/urlStr: " + baseUrlStr + " / " + urlStr);
				}
			}
			return url.toString();
		}
	
		return url.toString();
	}

	public Document sendPUT(String urlStr, String content) throws ResponseException {
		String cookieHeader = getCookieHeader(urlStr);
		String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
		return doPut(proxyHost, proxyPort, urlStr, content, referer, cookieHeader, basicAuthenticationHeader, null, 0);
	}
	public Document sendPUT(String urlStr, String content, String ... headers) throws ResponseException {
		String cookieHeader = getCookieHeader(urlStr);
		String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
		return doPut(proxyHost, proxyPort, urlStr, content, referer, cookieHeader, basicAuthenticationHeader, toHeaderMap(headers), 0);
	}


	/**
	 * Sends content as a PUT body and parses the reply like a page. There is no hop limit check,
	 * and any redirect or authorization retry starts counting from zero.
	 */
	private Document doPut(String proxyHost, int proxyPort, String urlStr, String content, String referer, String cookieHeader, String basicAuthenticationHeader, Map<String, String> additionalHttpHeaders, int maxRedirects) throws ResponseException {
		HttpURLConnection connection = null;
		InputStream inputStream;
		
		if (!settings.enableDefaultDTD) {
            clearFilter(null);
        }
		if (settings.showHeaders) {
			System.out.println("Requesting (PUT request): " + urlStr);
		}
        HttpResponse response = new HttpResponse(urlStr);
        response.setSuccess(false);
		try {
			// this doesn't cache

			connection = openConnection(proxyHost, proxyPort, urlStr, "PUT", (short) -1, referer, cookieHeader, basicAuthenticationHeader, additionalHttpHeaders, content.length());
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			transferHeaders(connection, 2, urlStr);

			OutputStream outputStream = connection.getOutputStream();
			// A PrintWriter built straight on the stream encodes with the platform default
			// charset, not settings.charset.
			PrintWriter printWriter = new PrintWriter(outputStream);
			printWriter.print(content);
			printWriter.flush(); 
			printWriter.close();
			outputStream.close();

			int statusCode = connection.getResponseCode();
			response.setStatusCode(statusCode);
			response.setStatusMessage(connection.getResponseMessage());

			transferHeaders(connection, 1, null);
		    response.setHeaders(headers);
		    
		    if (statusCode >= 400) {
				this.response = response;
				if (statusCode == 401 && sendAuthorization(headers, urlStr, content, HttpRequest.PUT_REQUEST, null, 0)) {
					return doc;
				}
				String errorMessage = "UserAgent.doPut; response error";
				throw new ResponseException(errorMessage, response, urlStr);
			}
			
			String contentType;
			// A reply without a content type is read as markup; any type other than text/html or
			// text/xml, matched case-sensitively, is drained and rejected, text/plain included.
			if ((contentType = headers.getFirst("content-type")) != null && !contentType.startsWith("text/html") && !contentType.startsWith("text/xml")) {
				inputStream = connection.getInputStream();
				IOUtil.toString(inputStream);
				this.response = response;
				throw new ResponseException("UserAgent.doPut; response contains unsupported content-type (" + contentType + ")", response, urlStr);
			}

			Reader reader;
			BufferedReader bufferedReader;
			String contentEncoding;
			
			if ((contentEncoding = headers.getFirst("content-encoding")) == null) {
				inputStream = connection.getInputStream();
				Charset charset = Charset.forName(settings.charset);
				reader = new InputStreamReader(inputStream, charset);
				bufferedReader = new BufferedReader(reader);

				parser.parseReader(bufferedReader);
				reader.close();
				inputStream.close();
			}
			else if (contentEncoding.startsWith("gzip")) {
				inputStream = connection.getInputStream();
				inputStream = new GZIPInputStream(inputStream);
				Charset charset = Charset.forName(settings.charset);
				reader = new InputStreamReader(inputStream, charset);
				bufferedReader = new BufferedReader(reader);
				parser.parseReader(bufferedReader);
				reader.close();
				inputStream.close();
			}
			else if (contentEncoding.startsWith("deflate")) {
				inputStream = connection.getInputStream();
				inputStream = new InflaterInputStream(inputStream);
				Charset charset = Charset.forName(settings.charset);
				reader = new InputStreamReader(inputStream, charset);
				bufferedReader = new BufferedReader(reader);
				parser.parseReader(bufferedReader);
				reader.close();
				inputStream.close();
			}
			else {
				inputStream = connection.getInputStream();
				IOUtil.toString(inputStream);
				this.response = response;
				throw new ResponseException("UserAgent.doPut; response has unsupported content-encoding(" + contentEncoding + ")", response, urlStr);
			}
		}
		catch(NullPointerException e) {
			IOUtil.report("UserAgent.doPut; NullPointerException for location " + urlStr + "; e:\n" + IOUtil.stackTraceToString(e));
		}
		catch(IOException e) {
		    InputStream errorStream = null;
		    if (connection != null) {
				errorStream = connection.getErrorStream();
				try {
					IOUtil.toString(errorStream);
				}
				catch (IOException e2) {
				}
		    }
			this.response = null;
            if (e instanceof SSLHandshakeException 
            && (e.toString().toLowerCase().indexOf("pkix path building failed") != -1)) {
                throw new ResponseException("UserAgent.doPut; Connection error - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", this.response, urlStr);
            }
            else {
                throw new ResponseException("UserAgent.doPut; Connection error", this.response, urlStr);
            }
		}
		catch (ResponseException e) {
			throw e;
		}
		catch (Exception e) {
		    if (connection != null) {
		        try {
                    connection.disconnect(); 
                } catch (Exception e2) {
                }
		    }
			this.response = null;
			throw new ResponseException("UserAgent.doPut; Connection error", this.response, urlStr);
		}
		
		DomBuilder domBuilder = parser.getDomBuilder();
		this.referer = urlStr;
		domBuilder.getRoot().resolveUrls(urlStr, urlTags, urlAttributes);
		
		// Cookies are stored only at this point, after the body was read, so a PUT that ends in an
		// exception contributes none.
		addCookies(urlStr, headers);
		this.response = response;
		
		// A redirect after a PUT is followed as a GET starting at hop count one.
		if (!sendAuthorization(headers, urlStr, content, HttpRequest.PUT_REQUEST, null, 0)) {
			if (!followHttpRedirect(headers, urlStr, null, 0)) {
				setDocument(new Document(this, urlStr, headers, domBuilder.getRoot(), domBuilder.getCharCount()));
				if (settings.autoSaveAsHTML) {
					String content2 = doc.innerHTML();
					try {
						IOUtil.write(new File(settings.outputPath + "/index.htm"), content2);
					}
					catch(IOException e) {
						IOUtil.report("UserAgent.doPut; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				if (settings.autoSaveAsXML) {
					String content2 = doc.innerHTML();
					try {
						IOUtil.write(new File(settings.outputPath + "/index.xml"), content2);
					}
					catch(IOException e) {
						IOUtil.report("UserAgent.doPut; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				if (settings.autoRedirect) {
					doc.followMetaRedirect(0);
				}
			}
		}
		return doc;
	}




    /**
     * HEAD requests carry cookies but never an authorization header.
     */
    public HttpResponse sendHEAD(String urlStr) throws ResponseException {
        String cookieHeader = getCookieHeader(urlStr);
        return doHead(proxyHost, proxyPort, urlStr, referer, cookieHeader, null);
    }
    public HttpResponse sendHEAD(String urlStr, String ... headers) throws ResponseException {
        String cookieHeader = getCookieHeader(urlStr);
        return doHead(proxyHost, proxyPort, urlStr, referer, cookieHeader, toHeaderMap(headers));
    }
    

    /**
     * Sends a HEAD and returns only status and headers; no body is read, doc is left as it was,
     * the referer does not change and no redirect is followed. Cookies from the reply are still
     * stored.
     */
    private HttpResponse doHead(String proxyHost, int proxyPort, String urlStr, String referer, String cookieHeader, Map<String, String> additionalHttpHeaders) throws ResponseException {
        HttpURLConnection connection = null;
        
        if (!settings.enableDefaultDTD) {
            clearFilter(null);
        }
        if (settings.showHeaders) {
            System.out.println("Requesting (HEAD request): " + urlStr);
        }

        HttpResponse response = new HttpResponse(urlStr);
        response.setSuccess(false);
        
        try {
            // this doesn't cache
            connection = openConnection(proxyHost, proxyPort, urlStr, "HEAD", (short) -1, referer, cookieHeader, null, additionalHttpHeaders, -1);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            transferHeaders(connection, 2, urlStr);

            int statusCode = connection.getResponseCode();
            response.setStatusCode(statusCode);
            response.setStatusMessage(connection.getResponseMessage());

            transferHeaders(connection, 1, null);
            response.setHeaders(headers);
            
            if (statusCode >= 400) {
                this.response = response;
                String errorMessage = "UserAgent.doHead; response error";
                throw new ResponseException(errorMessage, response, urlStr);
            }
        }
        catch (MalformedURLException e) {
            if (settings.showWarnings) {
                System.out.println("UserAgent.doHead; malformed url, url: " + urlStr);
            }
            this.response = null;
            throw new ResponseException("UserAgent.doHead; malformed url", this.response, urlStr);
        }
        catch(IOException e) {
            InputStream errorStream = null;
            if (connection != null) {
                errorStream = connection.getErrorStream();
                try {
                    IOUtil.toString(errorStream);
                }
                catch (IOException e2) {
                }
            }
            this.response = null;
            throw new ResponseException("UserAgent.doHead; Connection error", this.response, urlStr);
        }
        catch (ResponseException e) {
            throw e;
        }
        catch (Exception e) {
            if (connection != null) {
                try {
                    connection.disconnect(); 
                } catch (Exception e2) {
                }
            }
            this.response = null;
            throw new ResponseException("UserAgent.doHead; Connection error", this.response, urlStr);
        }
        
        addCookies(urlStr, headers);
        this.response = response;
        return response;
    }






    /**
     * Each Set-Cookie value is parsed against the request URL; one that fails to parse is only
     * warned about, so the rest are still stored.
     */
    private void addCookies(String baseUrlStr, MultiMap<String,String> headers) {
	    List cookieStrs = headers.getIgnoreCase("Set-Cookie");
		String cookieStr;
	    for (int i = 0; i < cookieStrs.size(); i++) {
			cookieStr = (String) cookieStrs.get(i);
		    try {
				Cookie cookie = new Cookie(baseUrlStr, cookieStr);
	    		cookieJar.addCookie(cookie);
		    }
		    catch (Exception e) {
				if (settings.showWarnings) {
					System.out.println("WARNING addCookies; Exception creating cookie; e:\n" + IOUtil.stackTraceToString(e));
				}
			}
	    }
	}
	
	/**
	 * Builds the Cookie header for a URL from every unexpired jar cookie whose domain and path
	 * fit, joined with "; " in jar order. A URL that cannot be parsed, or no matching cookie,
	 * gives null, so no cookie header is sent.
	 */
	private String getCookieHeader(String baseUrlStr) {
		List cookies;
		Cookie cookie;
	    StringBuffer cookieBuffer = new StringBuffer();

	    cookies = cookieJar.getCookies();
		String domain;
        URL baseUrl;
		boolean firstCookie = true;
        try {
    		baseUrl = new URL(baseUrlStr);
        }
        catch (MalformedURLException e) {
            return null;
        }
		for (int i=0; i < cookies.size(); i++) {
			cookie = (Cookie) cookies.get(i);
	        domain = cookie.getDomain();
    		domain = domain.toLowerCase();
    		// the host is the domain itself or one of its subdomains, never merely a name ending in it
    		if (("." + baseUrl.getHost().toLowerCase()).endsWith(domain.startsWith(".") ? domain : "." + domain)) {
    			String acceptablePath = cookie.getPath();
    			String path = baseUrl.getPath();
    			// An empty URL path counts as "/", so cookies with path "/" still match a bare
    			// host URL.
    			if (path.equals("")) {
    				path = "/";
    			}
    			if (path.toLowerCase().startsWith(acceptablePath.toLowerCase()) && (!cookie.isExpired())) {
					if (!firstCookie) {
						cookieBuffer.append("; ");
					}
    				cookieBuffer.append(cookie.getNameValuePair());
					firstCookie = false;
    			}
    		}
	    }
		if (cookieBuffer.toString().equals("")) {
			return null;
		}
		else {
		    return cookieBuffer.toString();
		}
	}


    /**
     * Hands the cookies to the jar to save; nothing else is released.
     */
    public void close() throws IOException {
        cookieJar.saveCookies();
    }



    public Document sendPOST(String urlStr, String parameters) throws ResponseException {
        // A null body becomes an empty one, so the request still goes out with length zero.
        if (parameters == null) {
            parameters = "";
        }
        String cookieHeader = getCookieHeader(urlStr);
        String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
        return doPost(proxyHost, proxyPort, urlStr, parameters, referer, cookieHeader, basicAuthenticationHeader, null, 0);
    }
	

    public Document sendPOST(String urlStr, String parameters, String ... headers) throws ResponseException {
        if (!settings.enableDefaultDTD) {
            clearFilter(null);
        }
		if (parameters == null) parameters = "";
		String cookieHeader = getCookieHeader(urlStr);
		String basicAuthenticationHeader = getBasicAuthenticationHeader(urlStr);
		return doPost(proxyHost, proxyPort, urlStr, parameters, referer, cookieHeader, basicAuthenticationHeader, toHeaderMap(headers), 0);
	}


	/**
	 * Posts the parameter string exactly as given, with no encoding applied, and parses the reply.
	 * The response label includes the posted text so errors show what was sent.
	 */
	private Document doPost(String proxyHost, int proxyPort, String urlStr, String parameters, String referer, String cookieHeader, String basicAuthenticationHeader, Map<String, String> additionalHttpHeaders, int maxRedirects) throws ResponseException {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		
		if (!settings.enableDefaultDTD) {
            clearFilter(null);
        }
		if (settings.showHeaders) {
			System.out.println("Requesting (POST request): " + urlStr);
		}
		HttpResponse response = new HttpResponse(urlStr + " [posting " + parameters + "]");
		response.setSuccess(false);
		
		if (maxRedirects > settings.maxRedirects) {
		    response.setStatusCode(409);
		    response.setStatusMessage("Exceeded maximum allowable redirects (" + settings.maxRedirects + ").");
		    this.response = response;
		    throw new ResponseException("UserAgent.doPost; response error", response, urlStr + " [posting " + parameters + "]");
		}
		try {
			connection = openConnection(proxyHost, proxyPort, urlStr, "POST", (short) 11, referer, cookieHeader, basicAuthenticationHeader, additionalHttpHeaders, parameters.length());	
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);

			transferHeaders(connection, 2, urlStr);
	
			OutputStream outputStream = connection.getOutputStream();
			PrintWriter printWriter = new PrintWriter(outputStream);
			printWriter.print(parameters);
			printWriter.flush();
			printWriter.close();
			outputStream.close();
	
			int statusCode = connection.getResponseCode();
			response.setStatusCode(statusCode);
			response.setStatusMessage(connection.getResponseMessage());
	
			transferHeaders(connection, 1, null);
		    response.setHeaders(headers);
		    
		    if (statusCode >= 400) {
				this.response = response;
				if (statusCode == 401 && sendAuthorization(headers, urlStr, parameters, HttpRequest.POST_REQUEST, null, 0)) {
					return doc;
				}
				String errorMessage = "UserAgent.doPost; response error";
				throw new ResponseException(errorMessage, response, urlStr + " [posting " + parameters + "]");
			}
			
			String contentType;
			// No content type, text/html and text/xml are read as markup with gzip or deflate
			// unwrapped; text/plain is parsed unless a Location header will replace it; every
			// other type is drained and rejected.
			if ((contentType = headers.getFirst("content-type")) != null && !contentType.startsWith("text/html") 
			&& !contentType.startsWith("text/xml")) {
				if (!contentType.startsWith("text/plain")) {
					inputStream = connection.getInputStream();
					IOUtil.toString(inputStream);
					this.response = response;
					throw new ResponseException("UserAgent.doPost; response contains unsupported content-type (" + contentType + ")", response, urlStr + " [posting " + parameters + "]");
				}
				else {
					List list;
					if ((list = headers.getIgnoreCase("location")).size() > 0) {
						inputStream = connection.getInputStream();
						IOUtil.toString(inputStream);
						this.response = response;
					}
					else {
						inputStream = connection.getInputStream();
						parser.parseReader(new BufferedReader(new InputStreamReader(inputStream, Charset.forName(settings.charset))));
						inputStream.close();
					}
				}
			}
			else {
				Reader reader;
				BufferedReader bufferedReader;
				String contentEncoding;
				
				if ((contentEncoding = headers.getFirst("content-encoding")) == null) {
					inputStream = connection.getInputStream();
					Charset charset = Charset.forName(settings.charset);
	                reader = new InputStreamReader(inputStream, charset);
					bufferedReader = new BufferedReader(reader);
					parser.parseReader(bufferedReader);
					reader.close();
					inputStream.close();
				}
				else if (contentEncoding.startsWith("gzip")) {
					inputStream = connection.getInputStream();
					inputStream = new GZIPInputStream(inputStream);
					Charset charset = Charset.forName(settings.charset);
					reader = new InputStreamReader(inputStream, charset);
					bufferedReader = new BufferedReader(reader);
					parser.parseReader(bufferedReader);
					reader.close();
					inputStream.close();
				}
				else if (contentEncoding.startsWith("deflate")) {
					inputStream = connection.getInputStream();
					inputStream = new InflaterInputStream(inputStream);
					Charset charset = Charset.forName(settings.charset);
					reader = new InputStreamReader(inputStream, charset);
					bufferedReader = new BufferedReader(reader);
					parser.parseReader(bufferedReader);
					reader.close();
					inputStream.close();
				}
				else {
					inputStream = connection.getInputStream();
					IOUtil.toString(inputStream);
					this.response = response;
					throw new ResponseException("UserAgent.doPost; response has unsupported content-encoding(" + contentEncoding + ")", response, urlStr + " [posting " + parameters + "]");
				}
			}
		}
		catch(NullPointerException e){
			IOUtil.report("UserAgent.doPost; NullPointerException for location " + urlStr + "; e:\n" + IOUtil.stackTraceToString(e));
		}
		catch(IOException e){
            // The error body, if there is one, is read to the end and dropped before the exception
            // is thrown.
            inputStream = connection != null ? connection.getErrorStream() : null;
            if (inputStream != null) {
                try {
                    IOUtil.toString(inputStream);
                }
                catch (IOException e2) {
                }
            }

			this.response = null;
			if (e instanceof SSLHandshakeException 
            && (e.toString().toLowerCase().indexOf("pkix path building failed") != -1)) {
			    throw new ResponseException("UserAgent.doPost; Connection error - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", this.response, urlStr);
			}
			else {
			    throw new ResponseException("UserAgent.doPost; Connection error", this.response, urlStr + " [posting " + parameters + "]");
			}
		}
		catch (ResponseException e) {
			throw e;
		}
		catch (Exception e) {
            // Wrapped in its own try because the connection may never have been opened here.
            try {
                connection.disconnect(); 
            } catch (Exception e2) {
            }
			this.response = null;
			throw new ResponseException("UserAgent.doPost; Connection error", this.response, urlStr + " [posting " + parameters + "]");
		}
		
		DomBuilder domBuilder = parser.getDomBuilder();
		this.referer = urlStr;
		domBuilder.getRoot().resolveUrls(urlStr, urlTags, urlAttributes);
		
		addCookies(urlStr, headers);
		this.response = response;
		
		// Authorization retry and redirect are checked in the same order as for GET; a redirect
		// becomes a GET with hop count one.
		if (!sendAuthorization(headers, urlStr, parameters, HttpRequest.POST_REQUEST, null, 0)) {
			if (!followHttpRedirect(headers, urlStr, null, 0)) {
				setDocument(new Document(this, urlStr, headers, domBuilder.getRoot(), domBuilder.getCharCount()));
				
				if (settings.autoSaveAsHTML) {
					String content = doc.innerHTML();
					try {
						IOUtil.write(new File(settings.outputPath + "/index.htm"), content);
					}
					catch (IOException e) {
						IOUtil.report("UserAgent.doPost; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				if (settings.autoSaveAsXML) {
					String content = doc.innerHTML();
					try {
						IOUtil.write(new File(settings.outputPath + "/index.xml"), content);
					}
					catch (IOException e) {
						IOUtil.report("UserAgent.doPost; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				if (settings.autoRedirect) {
					doc.followMetaRedirect(0);
				}
			}
		}
		return doc;
	}


// multipart ---------------------------------------------------------------

	private Document doMultipartPost(String proxyHost, int proxyPort, String urlStr, MultiMap<String,String> nameValuePairs, MultiMap <String,File> nameFilePairs, String referer, String cookieHeader, String basicAuthenticationHeader, Map<String, String> additionalHttpHeaders, int maxRedirects) throws ResponseException {
		// Sends a multipart/form-data POST with one text part per value and one binary part per
		// file, then reads the reply like doPost.
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		
		// These joined strings serve only as labels in responses and errors and as the body of the
		// form-encoded sendPOST used to retry after a 401.
		String parameters = nameValuePairs.toString("=", "&", false, "");
		String parameterFiles = nameFilePairs.toString("=", "&", false, "");
		
		if (!settings.enableDefaultDTD) {
            clearFilter(null);
        }
		if(settings.showHeaders) {
			System.out.println("Requesting (POST request): " + urlStr);
		}
		HttpResponse response = new HttpResponse(urlStr + " [posting " + parameters + " " + parameterFiles + "]");
		response.setSuccess(false);
		
        if (maxRedirects > settings.maxRedirects) {
            response.setStatusCode(409);
            response.setStatusMessage("Exceeded maximum allowable redirects (" + settings.maxRedirects + ").");
            this.response = response;
            throw new ResponseException("UserAgent.doPost; response error", response, urlStr + " [posting " + parameters + " " + parameterFiles + "]");
        }
		
		try {
			connection = openConnection(proxyHost, proxyPort, urlStr, "POST", (short) 10, referer, cookieHeader, basicAuthenticationHeader, additionalHttpHeaders, -1);	
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);

			transferHeaders(connection, 2, urlStr);

			OutputStream outputStream = connection.getOutputStream();
			// Auto-flush applies only to println, printf and format, not to append, so each part
			// is flushed by hand; that keeps text written through the writer and file bytes
			// written straight to the stream in order.
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream, settings.charset), true);
			String name;
			String value;
			File file;
			List valueList;
			ArrayList keyList = new ArrayList(nameValuePairs.keySet());
			// add parameter values
			for (Iterator iterator = keyList.iterator();
			iterator.hasNext();) {
				name = (String) iterator.next();
				valueList = nameValuePairs.get(name);
				for (Iterator iter = valueList.iterator();
				iter.hasNext();) {
					value = (String) iter.next();
					// Each text part is a boundary line, a disposition with the field name, a
					// text/plain type naming settings.charset, a blank line and then the value
					// ending in CRLF.
					printWriter.append("--" + multipartBoundary).append("\r\n");
					printWriter.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
					printWriter.append("Content-Type: text/plain; charset=" + settings.charset).append("\r\n");
					printWriter.append("\r\n");
					printWriter.append(value).append("\r\n");
					printWriter.flush();
				}
			}
    
			// add parameter files
			keyList = new ArrayList(nameFilePairs.keySet());
			for (Iterator iterator = keyList.iterator();
			iterator.hasNext();) {
				name = (String) iterator.next();
				valueList = nameFilePairs.get(name);
				for (Iterator iter = valueList.iterator();
				iter.hasNext();) {
					file = (File) iter.next();
					writeFilePart(outputStream, printWriter, name, file);
				}
			}
			// The closing boundary has two trailing hyphens; closing the writer also closes the
			// stream under it.
			printWriter.append("--" + multipartBoundary + "--").append("\r\n");
			printWriter.close();
			outputStream.close();

			int statusCode = connection.getResponseCode();
			response.setStatusCode(statusCode);
			response.setStatusMessage(connection.getResponseMessage());

			transferHeaders(connection, 1, null);
			response.setHeaders(headers);

			if (statusCode >= 400) {
				this.response = response;
				// A retry after a 401 goes through sendPOST with the joined name=value string, not
				// as multipart.
				if (statusCode == 401 && sendAuthorization(headers, urlStr, parameters, HttpRequest.POST_REQUEST, null, 0)) {
					return doc;
				}
				String errorMessage = "UserAgent.doPost; response error";
				throw new ResponseException(errorMessage, response, urlStr + " [posting " + parameters + " " + parameterFiles + "]");
			}

			String contentType;
			if ((contentType = headers.getFirst("content-type")) != null && !contentType.startsWith("text/html") 
			&& !contentType.startsWith("text/xml")) {
				if (!contentType.startsWith("text/plain")) {
					inputStream = connection.getInputStream();
					IOUtil.toString(inputStream);
					this.response = response;
					throw new ResponseException("UserAgent.doPost; response contains unsupported content-type (" + contentType + ")", response, urlStr + " [posting " + parameters + " " + parameterFiles + "]");
				}
				else { 
					List list;
					if ((list = headers.getIgnoreCase("location")).size() > 0) {
						inputStream = connection.getInputStream();
						IOUtil.toString(inputStream);
						this.response = response;
					}
					else {
						inputStream = connection.getInputStream();
						parser.parseReader(new BufferedReader(new InputStreamReader(inputStream, Charset.forName(settings.charset))));
						inputStream.close();
					}
				}
			}
			else {
				Reader reader;
				BufferedReader bufferedReader;
				String contentEncoding;
				
				if ((contentEncoding = headers.getFirst("content-encoding")) == null) {
					inputStream = connection.getInputStream();
					Charset charset = Charset.forName(settings.charset);
					reader = new InputStreamReader(inputStream, charset);
					bufferedReader = new BufferedReader(reader);
					parser.parseReader(bufferedReader);
					reader.close();
					inputStream.close();
				} 
				else if (contentEncoding.startsWith("gzip")) {
					inputStream = connection.getInputStream();
					inputStream = new GZIPInputStream(inputStream);
					Charset charset = Charset.forName(settings.charset);
					reader = new InputStreamReader(inputStream, charset);
					bufferedReader = new BufferedReader(reader);
					parser.parseReader(bufferedReader);
					reader.close();
					inputStream.close();
				}
				else if (contentEncoding.startsWith("deflate")) {
					inputStream = connection.getInputStream();
					inputStream = new InflaterInputStream(inputStream);
					Charset charset = Charset.forName(settings.charset);
					reader = new InputStreamReader(inputStream, charset);
					bufferedReader = new BufferedReader(reader);
					parser.parseReader(bufferedReader);
					reader.close();
					inputStream.close();
				}
				else {
					inputStream = connection.getInputStream();
					IOUtil.toString(inputStream);
					this.response = response;
					throw new ResponseException("UserAgent.doPost; response has unsupported content-encoding(" + contentEncoding + ")", response, urlStr + " [posting " + parameters + " " + parameterFiles + "]");
				}
			}
		}
		catch(NullPointerException e) {
			IOUtil.report("UserAgent.doPost; NullPointerException for location " + urlStr + "; e:\n" + IOUtil.stackTraceToString(e));
		}
		catch(IOException e) {
			inputStream = connection != null ? connection.getErrorStream() : null;
			if (inputStream != null) {
				try {
					IOUtil.toString(inputStream);
				} catch (IOException e2) {
				}
			}
			this.response = null;
			if (e instanceof SSLHandshakeException 
            && (e.toString().toLowerCase().indexOf("pkix path building failed") != -1)) {
			    throw new ResponseException("UserAgent.doPost; Connection error - invalid SSL certificate (to accept invalid SSL certificates, see UserAgentSettings.checkSSLCerts)", this.response, urlStr);
			}
			else {
			    throw new ResponseException("UserAgent.doPost; Connection error", this.response, urlStr + " [posting " + parameters + " " + parameterFiles + "]");
			}
		}
		catch (ResponseException e) {
			throw e;
		}
		catch (Exception e) {
            try {
                connection.disconnect(); 
            } catch (Exception e2) {
            }
			this.response = null;
			throw new ResponseException("UserAgent.doPost; Connection error", this.response, urlStr + " [posting " + parameters + " " + parameterFiles + "]");
		}
		
		DomBuilder domBuilder = parser.getDomBuilder();
		this.referer = urlStr;
		domBuilder.getRoot().resolveUrls(urlStr, urlTags, urlAttributes);
		
		addCookies(urlStr, headers);
		this.response = response;
		
		if (!sendAuthorization(headers, urlStr, parameters, HttpRequest.POST_REQUEST, null, 0)) {
			if (!followHttpRedirect(headers, urlStr, null, 0)) {
				setDocument(new Document(this, urlStr, headers, domBuilder.getRoot(), domBuilder.getCharCount()));
				
				if (settings.autoSaveAsHTML) {
					String content = doc.innerHTML();
					try {
						IOUtil.write(new File(settings.outputPath + "/index.htm"), content);
					}
					catch (IOException e) {
						IOUtil.report("UserAgent.doPost; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				if (settings.autoSaveAsXML) {
					String content = doc.innerHTML();
					try {
						IOUtil.write(new File(settings.outputPath + "/index.xml"), content);
					}
					catch (IOException e) {
						IOUtil.report("UserAgent.doPost; IOException when attempting autosave; e: " + IOUtil.stackTraceToString(e));
					}
				}
				if (settings.autoRedirect) {
					doc.followMetaRedirect(0);
				}
			}
		}
		return doc;
	}

	
	/**
	 * Writes one file part: the header block through the writer, then the raw bytes straight to
	 * the stream, then CRLF. The writer is flushed before the bytes so its buffered header cannot
	 * land after them.
	 */
	private static void writeFilePart(OutputStream os,
	PrintWriter pw, String fieldName, File f) throws IOException {
		String filename = f.getName();
		
		pw.append("--" + multipartBoundary).append("\r\n");
		pw.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"").append("\r\n");
		// The content type is guessed from the file name's extension only.
		pw.append("Content-Type: " + URLConnection.guessContentTypeFromName(filename)).append("\r\n");
		pw.append("Content-Transfer-Encoding: binary").append("\r\n");
		pw.append("\r\n");
		pw.flush();
		
		FileInputStream fileInputStream = new FileInputStream(f);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			// Copies 4096 bytes at a time until the end of file; the finally block closes the file
			// even if a write fails.
			while ((bytesRead = fileInputStream.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			
			os.flush();
		}
		finally {
			fileInputStream.close();
		}
		
		// The CRLF ends this part's data before the next boundary line.
		pw.append("\r\n");
		pw.flush();
	}
 
 	public Document getDocument() {
		return doc;
	}
    
    /**
     * Reads the whole file as text in settings.charset, 8192 characters at a time; closing the
     * file stream in finally also releases it when decoding fails.
     */
    private String readFile(File file) throws IOException {
        final Charset encoding = Charset.forName(settings.charset);
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            Reader reader = new BufferedReader(new InputStreamReader(fileInputStream, encoding));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } finally {
            fileInputStream.close();
        }
    }
}
