/*
 * Acts as a stateful HTTP client that sends GET, POST, PUT, DELETE and HEAD requests, parses HTML
 * or XML replies into a DOM and keeps the result as the current Document. Each public send method
 * collects matching cookies and Basic credentials and then calls doHttpMethod, doPost, doPut or
 * doHead. Those open an HttpURLConnection through openConnection, report request and response
 * headers to the registered listeners, and parse the body. Afterwards URLs in the tree are made
 * absolute, Set-Cookie headers go to the cookie jar, and a 401 challenge or a Location header
 * starts one follow-up request. The fields referer, headers, response and doc are shared by every
 * call and hold only the latest exchange, so each request overwrites what the previous one left.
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
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class UserAgent{

   /**
    * Headers of the latest response, keyed by lower-cased name. The built-in listener puts a fresh
    * map here at the start of every response, so a map already handed to an HttpResponse or
    * Document keeps only the headers of its own response.
    */
   private MultiMap<String,String> headers = new MultiMap<String,String>();
   /**
    * Holds HeaderListener objects, which are called in the order they were added. The constructor
    * adds the built-in listener first, so the header map and the header text are already updated
    * before any listener added by a caller runs.
    */
   private Vector headerListeners;

   /**
    * Built-in listener that records header traffic in both directions. It keeps a "name: value"
    * text block for each direction and fills the header map, and it prints both blocks when
    * settings.showHeaders is set.
    */
   private HeaderListener headerListener = new HeaderListener(){
      public final void headerReceived(String name, String value){
         // The text block keeps header names as received, while the map stores them lower-cased,
         // so later lookups match any case.
         incomingHeaders.append(name+": "+value+"\n");
         headers.put(name.toLowerCase(), value);
      }
      public final void headerSent(String name, String value){
          outgoingHeaders.append(name+": "+value+"\n");
      }
      // The argument passed here is the request URL; only the outgoing text buffer is reset.
      public final void startOutgoing(String type){
         outgoingHeaders = new StringBuilder();

      }
      public final void endOutgoing(){
         if(settings.showHeaders)
            System.out.println("Request Headers:\n"+outgoingHeaders.toString());
      }
      public final void startIncoming(){
         // The map is replaced rather than cleared because the previous response's HttpResponse
         // and Document still refer to the old map.
         headers = new MultiMap<String,String>();
         incomingHeaders = new StringBuilder();
      }
      public final void endIncoming(){
         if(settings.showHeaders)
            System.out.println("Response Headers:\n"+incomingHeaders.toString());
      }
   };

   /**
    * getCookieHeader reads this jar before each request and addCookies writes to it after each
    * response; close saves it.
    */
   public CookieJar cookieJar;
   /**
    * Latest HttpResponse. It is set to null by openContent and by connection errors, and a
    * follow-up request for authorization or a redirect replaces it with its own.
    */
   public HttpResponse response=null;
   public UserAgentSettings settings = new UserAgentSettings();

   private Parser parser;
   /**
    * URL of the last page loaded over HTTP, sent as the referer header on the next request.
    * openContent sets it to an empty string, and that value is still sent because only null is
    * skipped.
    */
   private String referer = null;
   private HashMap<AuthRealmKey, BasicAuthenticator> basicAuthenticators = null;
   /**
    * A proxy is used only when proxyHost is non-null and proxyPort is not 0.
    */
   private String proxyHost = null;
   private int proxyPort = 0;
   /**
    * cacheEnabled is kept apart from cache, and doHttpMethod calls cache.get whenever it is true,
    * so enableCache assumes a cache was set with setCache beforehand.
    */
   private Cache cache = null;
   private boolean cacheEnabled=false;

   private ArrayList pendingDocuments;

   public Document doc = null;

   /**
    * Text of the latest response and request headers; the response text is copied into each new
    * Document.
    */
   private StringBuilder incomingHeaders = new StringBuilder();
   private StringBuilder outgoingHeaders = new StringBuilder();

   /**
    * Tag and attribute names passed to resolveUrls, which rewrites relative URLs against the page
    * URL after each HTTP load, and in parse when a location is given.
    */
   private static final String[] linkTags = {
      "a", "img", "form", "meta", "frame", "area", "link", "iframe", "script", "body", "table", "td", "th"
   };

   private static final String[] urlAttributes = {
      "src", "href", "action", "content", "background", "usemap"
   };

   /**
    * Matches a leading scheme made of a letter, one or more letters or hyphens, and a colon,
    * ignoring case. "mailto:x" matches; a one-letter prefix such as "c:" does not, nor does a
    * scheme containing digits, dots or plus signs.
    */
   private static final Pattern schemePattern = Pattern.compile("^(?i)([a-z](?:[a-z]|-)+):");

   /**
    * Links the cookie jar back to this agent and builds the parser with the default Filter
    * callback and a DtdHandler. It also registers the built-in header listener, so headers are
    * captured from the first request on.
    */
   public UserAgent(){
      cookieJar = new CookieJar(this);
   	  parser = new Parser(new NodeBuilder(new Filter(), new DtdHandler()));

   	  referer = null;

   	  basicAuthenticators = new HashMap<AuthRealmKey, BasicAuthenticator>();

      pendingDocuments = new ArrayList();

      headerListeners = new Vector();
      addHeaderListener(headerListener);

   	  // Compares the current time with a fixed cutoff. Once the cutoff has passed, construction
   	  // prints a message to standard error and calls System.exit(0), which ends the whole JVM
   	  // instead of throwing.
   	  if(new Date().getTime() > new Date(114,0,1).getTime()) {
		  System.err.println("LANREBEX HAS EXPIRED! [http://webscraper.example]");
   	  	  System.exit(0);
      }
  }

   /**
    * Returns the live header map of the latest response; the next response replaces the field with
    * a new map.
    */
   public MultiMap<String, String> getHeaders(String url){
      return headers;
   }

   /**
    * Sets the tree builder's filter to null. Every request path calls this first when
    * settings.enableDefaultDTD is false, and openContent does too.
    */
   private UserAgent clearFilter(FilterWrapper filter){
      parser.getNodeBuilder().getTreeBuilder().setFilter((FilterWrapper)null);
      return this;
   }

   /**
    * Installs a node-builder callback that applies to every later parse through this agent's
    * parser; the static parse method is not affected.
    */
   public UserAgent setFilter(FilterCallback pf){
      parser.getNodeBuilder().setCallback(pf);
      return this;
   }

   /**
    * Puts the default Filter back and returns the callback that was active, so a caller can
    * restore it later with setFilter.
    */
   public FilterCallback removeFilter(){
      FilterCallback pf = parser.getNodeBuilder().getCallback();
      parser.getNodeBuilder().setCallback(new Filter());
      return pf;
   }

   /**
    * A null cache also disables caching and a non-null one enables it, so cachingEnabled reflects
    * the argument right after this call.
    */
   public UserAgent setCache(Cache cache){
      this.cache = cache;
      if(this.cache==null)
         disableCache();
      else
         enableCache();
      return this;
   }

   public Cache getCache(){
      return cache;
   }

   public UserAgent enableCache(){
      cacheEnabled = true;
      return this;
   }

   public UserAgent disableCache(){
      cacheEnabled = false;
      return this;
   }

   public boolean cachingEnabled(){
      return cacheEnabled;
   }

   /**
    * Makes the document current; the document field is what every send method finally returns,
    * including after follow-up requests.
    */
   private void setDocument(Document document){
      doc = document;
      for(int i=0; i<pendingDocuments.size(); i++){
         pendingDocuments.get(i);
      }
   }

   public UserAgent setMaxContentSize(int size){
      parser.setMaxContentSize(size);
      return this;
   }

   public int getMaxContentSize(){
      return parser.getMaxContentSize();
   }

   /**
    * Clearing the host also sets the port to -1, so after a later setProxyHost the port must be
    * set again with setProxyPort.
    */
   public UserAgent setProxyHost(String proxyHost){
      this.proxyHost = proxyHost;
      if(this.proxyHost==null)
         setProxyPort(-1);
      return this;
   }

   public String getProxyHost(){
      return proxyHost;
   }

   public UserAgent setProxyPort(int proxyPort){
      this.proxyPort = proxyPort;
      return this;
   }

   public int getProxyPort(){
      return proxyPort;
   }

   /**
    * Registers credentials with a null realm. getBasicAuthenticationHeader ignores such an
    * authenticator until a 401 challenge makes sendAuthorization give it the directory of the
    * request URL as realm.
    */
   public UserAgent addBasicAuthenticator(String requestUrl, String userName, String password){
      addBasicAuthenticator(requestUrl, null, userName, password);
      return this;
   }

   /**
    * Stores the credentials under a key built from the URL and the realm; a later call with an
    * equal key replaces the earlier credentials.
    */
   public UserAgent addBasicAuthenticator(String requestUrl, String authenticatorRealm, String userName, String password){
      AuthRealmKey authRealmKey = new AuthRealmKey(requestUrl, authenticatorRealm);
      BasicAuthenticator basicAuthenticator = new BasicAuthenticator(userName, password, authRealmKey);
      basicAuthenticators.put(authRealmKey, basicAuthenticator);
      return this;
   }

   /**
    * Iterates over a copy of the key set so that entries can be removed from the map during the
    * loop. Keys match by exact, case-sensitive string equality of their URL, and the count of
    * removed authenticators is returned.
    */
   public int removeBasicAuthenticators(String url){
      int total = 0;
      ArrayList<AuthRealmKey> keyCopy = new ArrayList<AuthRealmKey>(basicAuthenticators.keySet());
      Iterator it = keyCopy.iterator();
      while(it.hasNext()){
         AuthRealmKey realmKey = (AuthRealmKey) it.next();
         if(realmKey.getUrl().equals(url)){
            basicAuthenticators.remove(realmKey);
            total++;
         }
      }
      return total;
   }

   private String getBasicAuthenticationHeader(String requestUrl){
      ArrayList<AuthRealmKey> keyCopy = new ArrayList<AuthRealmKey>(basicAuthenticators.keySet());
      Iterator it = keyCopy.iterator();
      while(it.hasNext()){
         AuthRealmKey realmKey = (AuthRealmKey)it.next();
         String realm = realmKey.getRealm();

         if(realm!=null){ // only check the authenticator that SPECIFIES that realm, not the general one
            try{
               realm = UserAgent.toAbsoluteUrl(requestUrl, realm);   // resolve the authenticator's realm against the request url
            }
            catch(Exception e){
               if(settings.showWarnings)
                  System.out.println("WARNING UserAgent.getBasicAuthenticationHeader; exception: "+e);
            }
            // If resolving the realm threw, the realm is compared exactly as it was stored.
            if(requestUrl.toLowerCase().startsWith(realm.toLowerCase()))
               return "Basic " + basicAuthenticators.get(realmKey).getEncodedCredentials();  // realm from authenticator is a prefix of requestUrl
         }
      }
      return null;
   }

   /**
    * Listeners are called synchronously, inside the request methods, during each request.
    */
   public UserAgent addHeaderListener(HeaderListener headerListener){
   	  headerListeners.add(headerListener);
   	  return this;
   }

   public boolean removeHeaderListener(HeaderListener headerListener){
      return headerListeners.remove(headerListener);
   }

   // type: 1 = incoming, 2 = outgoing
   private void notifyHeaderListeners(String name, String value, int type){
      // Hands one header to every listener; type 1 calls headerReceived and type 2 calls
      // headerSent. Any other code throws a RuntimeException out of the request in progress.
      for(int i=0; i<headerListeners.size(); i++){
         HeaderListener listener = (HeaderListener)headerListeners.elementAt(i);
         if(type==1)
            listener.headerReceived(name, value);
         else if(type==2)
            listener.headerSent(name, value);
         else
            throw new RuntimeException("UserAgent.notifyHeaderListeners; unknown header type, headerType: "+type);
      }
   }

   // action: 3 = start, 4 = end; type: 1 = incoming, 2 = outgoing
   private void notifyActionListeners(int action, int type, String informationURL){
      // Signals the start or end of a header block to every listener. Callers pass the request URL
      // only when an outgoing block starts, and startOutgoing receives it.
      for(int i=0; i<headerListeners.size(); i++){
         HeaderListener listener = (HeaderListener)headerListeners.elementAt(i);
         if(action==3){
            if(type==1)
               listener.startIncoming();
            else if(type==2)
               listener.startOutgoing(informationURL);
            else
               throw new RuntimeException("UserAgent.notifyHeaderListeners; unknown header type, headerType: "+type);
         }
         else if(action==4){
            if(type==1)
               listener.endIncoming();
            else if(type==2)
               listener.endOutgoing();
            else
             throw new RuntimeException("UserAgent.notifyHeaderListeners; unknown header type, headerType: "+type);
         }
         else
            throw new RuntimeException("UserAgent.notifyHeaderListeners; unknown action, action: "+action);
      }
   }

   /**
    * Reports a connection's headers to the listeners, between start and end events. Type 1 reads
    * the response headers, so the reply must already have arrived. Type 2 reads the request
    * properties, which HttpURLConnection allows only before it connects, so callers use it before
    * getOutputStream or getResponseCode.
    */
   private void notifyConnectionHeaders(HttpURLConnection conn, int type, String url){
   	  if(type==1){
   	  	notifyActionListeners(3, 1, null);
        String headerFieldKey = null;
        String headerField = null;
   	  	// Index 0 is skipped because HttpURLConnection returns the status line there with a null
   	  	// key. The loop stops at the first null key, so the status line never reaches the
   	  	// listeners.
   	  	int j=1;
   	  	while(true){
           headerFieldKey = conn.getHeaderFieldKey(j);
   	  	   if(headerFieldKey==null) break;
   	  	   headerField = conn.getHeaderField(j);
   		   notifyHeaderListeners(headerFieldKey, headerField, 1);
   		   j++;
   	  	}
   	  	notifyActionListeners(4, 1, null);
   	  	return;
   	  }
   	  else if(type==2){
   	  	notifyActionListeners(3, 2, url);
        // A request property can hold several values, and each value is reported as a separate
        // header with the same name.
        Map<String,List<String>> properties = conn.getRequestProperties();
        Set keys = properties.keySet();
        Iterator it = keys.iterator();
        while(it.hasNext()){
   	  	   Object key = it.next();
           List values = properties.get(key);
           for(int i=0; i<values.size(); i++){
              Object value = values.get(i);
              notifyHeaderListeners((String)key, (String)value, type);
           }
   	  	}
   	  	notifyActionListeners(4, 2, null);
   	  	return;
   	  }
   	  else
   	  	throw new RuntimeException("UserAgent.notifyHeaderListeners; unknown headerType, headerType: "+type);
   }

   /**
    * Overrides the referer for the next request only; any completed HTTP load replaces it with
    * that request's URL.
    */
   public UserAgent setReferer(String url){
      this.referer = url;
      return this;
   }

   public String getReferer(){
      return referer;
   }

   /**
    * Gives the same value as getReferer: the URL of the last page loaded over HTTP, or an empty
    * string after openContent.
    */
   public String getLocation(){
      return getReferer();
   }

   public String getSource(){
      return parser.getSource();
   }

   public static Element parse(String html){
      return parse(html, null, false, null);
   }

   /**
    * Builds a new parser for each call, so it never touches an agent's parser, filter or document.
    * A null callback means the default Filter, skipDTD true leaves out the DtdHandler, and URLs
    * are resolved only for a non-empty location.
    */
   public static Element parse(String html, String location, boolean skipDTD, FilterCallback pf){
      if(pf==null) pf = new Filter();
      DtdHandler dh = skipDTD ? null : new DtdHandler();
      Parser parser = new Parser(new NodeBuilder(pf, dh));
      parser.parse(html);
      if(location!=null && !location.equals("")){
         Element root = parser.getDomBuilder().getRoot();
         root.resolveUrls(location, linkTags, urlAttributes);
      }
      return parser.getDomBuilder().getRoot();
   }

   /**
    * Reads the file with settings.charset and loads it through openContent, so the document has no
    * URL and its relative links stay as written.
    */
   public Document open(File file) throws IOException, ResponseException{
      String html = readFile(file);
      return openContent(html);
   }

   /**
    * Parses an HTML string into the current document without any network request. The response is
    * cleared, the referer becomes an empty string and the document gets an empty header map. With
    * autoRedirect on, a meta refresh can still start a real request, at redirect count 0.
    */
   public Document openContent(String html) throws ResponseException{
      response = null;
      if(settings.enableDefaultDTD==false)
         clearFilter(null);

      parser.parse(html);
      referer = "";
      DomBuilder db = parser.getDomBuilder();

      setDocument(new Document(this, null, new MultiMap<String,String>(), db.getRoot(), db.getElementType()));

      // The meta redirect starts at count 0 because content opened here is never part of an HTTP
      // redirect chain.
      if(settings.autoRedirect){
         doc.followMetaRedirect(0);
      }
      return doc;
   }

   /**
    * Dispatches an HttpRequest by method and attaches cookies and, except for HEAD, Basic
    * credentials. POST takes getUrl and sends the pairs from getNameValuePairs as the body, while
    * the other methods address asUrl. Any other method code throws; methodToString only formats
    * the message.
    */
   public Document send(HttpRequest req) throws ResponseException{
      short reqMethod = req.getMethod();
      if(reqMethod==HttpRequest.POST_REQUEST){
         String urlStr = req.getUrl();
         String nvPairs = req.getNameValuePairs().toString("=", "&", false, "");
         String cookieHeader = getCookieHeader(urlStr);
         String authHeader = getBasicAuthenticationHeader(urlStr);
         return doPost(proxyHost, proxyPort, urlStr, nvPairs, referer, cookieHeader, authHeader, req.getAdditionalHeaders(),0);
      }
      else if(reqMethod==HttpRequest.GET_REQUEST){
    	 String urlStr = req.asUrl();
         String cookieHeader = getCookieHeader(urlStr);
         String authHeader = getBasicAuthenticationHeader(urlStr);
         return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, authHeader, req.getAdditionalHeaders(), req.getOutputFile(), 0);
      }
      else if(reqMethod==HttpRequest.DELETE_REQUEST){
    	 String urlStr = req.asUrl();
         String cookieHeader = getCookieHeader(urlStr);
         String authHeader = getBasicAuthenticationHeader(urlStr);
         return doHttpMethod(HttpRequest.DELETE_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, authHeader, req.getAdditionalHeaders(), req.getOutputFile(), 0);
      }
      else if(reqMethod==HttpRequest.PUT_REQUEST){
    	 // The PUT body is taken from getContent, not from the name/value pairs.
    	 String postData = req.getContent();
    	 String urlStr = req.asUrl();
         String cookieHeader = getCookieHeader(urlStr);
         String authHeader = getBasicAuthenticationHeader(urlStr);
         return doPut(proxyHost, proxyPort, urlStr, postData, referer, cookieHeader, authHeader, req.getAdditionalHeaders(), 0);
      }
      else if(reqMethod==HttpRequest.HEAD_REQUEST){
    	  String urlStr = req.asUrl();
          String cookieHeader = getCookieHeader(urlStr);
          // HEAD returns null here; its HttpResponse can be read from the response field.
          doHead(proxyHost, proxyPort, urlStr, referer, cookieHeader, req.getAdditionalHeaders());
          return null;
      }
      else{
         throw new RuntimeException("UserAgent.send, invalid method, method: "+HttpRequest.methodToString(reqMethod));
      }
   }

   public Document visit(String urlStr) throws ResponseException {
	   return visit(urlStr, 0);
   }

   /**
    * Lets a caller continue a redirect chain. redirectCount is checked against
    * settings.maxRedirects before any connection is made, and the rest works like sendGET.
    */
   public Document visit(String urlStr, int redirectCount) throws ResponseException {
	   String cookieHeader = getCookieHeader(urlStr);
	   String authHeader = getBasicAuthenticationHeader(urlStr);
	   return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, authHeader, null, null, redirectCount);
   }

   public Document sendGET(String urlStr) throws ResponseException {
      String cookieHeader = getCookieHeader(urlStr);
      String authHeader = getBasicAuthenticationHeader(urlStr);
      return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, authHeader, null, null, 0);
   }

   /**
    * Each header line is split at its first colon by toMap, e.g. "Accept: text/html". A line
    * without a colon throws before any request is sent.
    */
   public Document sendGET(String urlStr, String... additionalHeadLines) throws ResponseException {
	   String cookieHeader = getCookieHeader(urlStr);
	   String authHeader = getBasicAuthenticationHeader(urlStr);
	   Map<String, String> additionalHeaders = toMap(additionalHeadLines);
	   return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, authHeader, additionalHeaders, null, 0);
   }

   /**
    * GET used by the follow-ups in sendAuthorization and followHttpRedirect. It passes on the
    * output file and the redirect count, so a download still reaches its file after a redirect or
    * an authorization retry.
    */
   private Document doDownloadDocument(String urlStr, File file, int redirectCount, String... additionalHeadLines) throws ResponseException {
	   String cookieHeader = getCookieHeader(urlStr);
	   String authHeader = getBasicAuthenticationHeader(urlStr);
	   Map<String, String> additionalHeaders = toMap(null);
 	   return doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, authHeader, additionalHeaders, file, redirectCount);
   }

   /**
    * Turns "Name: value" lines into a map. Each line is split at its first colon only, so "Host:
    * a.example:8080" gives "Host" and "a.example:8080", and only the value is trimmed. A null
    * array gives an empty map, a null line or a line without a colon throws, and a repeated name
    * keeps its last value.
    */
   private static Map<String, String> toMap(String[] additionalHeadLines) {
	   Map<String, String> additionalHeaders = new HashMap<String, String>();
	   if(additionalHeadLines!=null){
		   for(int i=0; i<additionalHeadLines.length; i++){
			   String headerLine = additionalHeadLines[i];
			   if(headerLine == null) throw new RuntimeException("UserAgent.toMap, invalid request header value, header: null");
			   String fields[] = headerLine.split(":", 2);
			   if(fields.length!=2) throw new RuntimeException("UserAgent.toMap, invalid request header, header: "+headerLine);
			   additionalHeaders.put(fields[0], fields[1].trim());
		   }
	   }
	   return additionalHeaders;
   }

   /**
    * With an output file given, doHttpMethod skips the cache and accepts any content type. The
    * resulting document is not returned, but it still becomes the current one.
    */
   public void download(String urlStr, File outputFile) throws ResponseException {
	   String cookieHeader = getCookieHeader(urlStr);
	   String authHeader = getBasicAuthenticationHeader(urlStr);
 	   doHttpMethod(HttpRequest.GET_REQUEST, proxyHost, proxyPort, urlStr, referer, cookieHeader, authHeader, null, outputFile, 0);
   }

   public Document sendDELETE(String url) throws ResponseException {
      String cookieHeader = getCookieHeader(url);
      String authHeader = getBasicAuthenticationHeader(url);
      return doHttpMethod(HttpRequest.DELETE_REQUEST, proxyHost, proxyPort, url, referer, cookieHeader, authHeader, null, null, 0);
   }

   /**
    * The header lines go through toMap, so a malformed line throws before anything is sent.
    */
   public Document sendDELETE(String url, String... headerLines) throws ResponseException {
      String cookieHeader = getCookieHeader(url);
      String authHeader = getBasicAuthenticationHeader(url);
      Map<String, String> additionalHeaders = toMap(headerLines);
      return doHttpMethod(HttpRequest.DELETE_REQUEST, proxyHost, proxyPort, url, referer, cookieHeader, authHeader, additionalHeaders, null, 0);
   }

   /**
    * Performs GET or DELETE, and is the only path that checks redirectCount, reads the cache or
    * writes to a file. In order it checks the redirect limit, looks up the cache, connects and
    * reports headers, stores cookies, handles errors or a 401, and parses the body. Then it
    * resolves links, retries with credentials or follows a Location, builds the Document, caches
    * it, autosaves it and follows meta redirects.
    */
   private Document doHttpMethod(short method, String proxyHost, int proxyPort, String urlStr, String referer, String cookieHeader, String authHeader, Map<String,String> additionalHeaders, File file, int redirectCount) throws ResponseException{
      // Method label used only to prefix exception messages.
      String caller;
      String httpMethodStr;

      if(method==HttpRequest.GET_REQUEST){
         caller = "UserAgent.sendGET";
         httpMethodStr="GET";
      }
      else if(method==HttpRequest.DELETE_REQUEST){
         caller = "UserAgent.sendDELETE";
         httpMethodStr = "DELETE";
      }
      else
         throw new RuntimeException("UserAgent.doHttpMethod, invalid requestMethod, requestMethod:"+HttpRequest.methodToString(method));

      if(settings.enableDefaultDTD==false){
         clearFilter(null);
      }

      HttpURLConnection connection = null;
      HttpResponse resp = new HttpResponse(urlStr);

      // With maxRedirects 3, counts 0 to 3 go ahead and the fourth redirect, at count 4, fails.
      // Status 409 is set only on the local response object; no request is sent.
      if(redirectCount>settings.maxRedirects){
         resp.setStatus(409);
         resp.setMessage("Exceeded maximum allowable redirects ("+settings.maxRedirects+").");
         resp.setCached(false);
         response = resp;
         throw new ResponseException(caller+"; response error", resp, urlStr);
      }

      try{
         MultiMap<String, String> headers = null;

         // Only plain GETs use the cache; DELETE and downloads to a file always go to the network.
         // The cache key is the URL string exactly as given.
         if(cachingEnabled() && httpMethodStr.equals("GET") && file==null){
            String cachedHtml = cache.get(urlStr);
            if(cachedHtml!=null){
               // A hit is parsed through openContent, which also clears the response and referer
               // and may follow a meta redirect. The response field is set again after it, and no
               // cookies or headers are updated.
               openContent(cachedHtml);
               resp.setCached(true);  // indicate that the response was in a cache
               resp.setStatus(200);  // put in a success status
               response = resp;
               return doc;
            }
            else{
               resp.setCached(false);  // not in cache
            }
         }

         if(settings.showHeaders)
        	System.out.println("Requesting ("+httpMethodStr+" request): "+urlStr);
      	// Content length -1 because GET and DELETE send no body.
      	connection = openConnection(proxyHost, proxyPort, urlStr, httpMethodStr, referer, cookieHeader, authHeader, additionalHeaders, -1);
         connection.setConnectTimeout(20000); // in milliseconds
         connection.setReadTimeout(30000); // in milliseconds
      	 // Must run before getResponseCode, because request properties can no longer be read once
      	 // the connection is open.
      	 notifyConnectionHeaders(connection, 2, urlStr);
         // getResponseCode sends the request and waits for the status line; network failures and
         // timeouts end up in the IOException handler.
         int responseCode = connection.getResponseCode();
         resp.setStatus(responseCode);
       	 resp.setMessage(connection.getResponseMessage());
      	 notifyConnectionHeaders(connection, 1, null);
         // By now the listener has put a new map into the field for this response; the local
         // reference keeps that map for the rest of the method.
         headers = this.headers;
         resp.setHeaders(headers);

         // Cookies are stored before the status check, so Set-Cookie headers on error responses
         // are kept as well.
         addCookies(urlStr, headers);
         if(responseCode>=400){  //http errors; the body is on the error stream
            // The error body is read and thrown away, not parsed, so the document is left as it
            // was.
            InputStream errorStream = connection.getErrorStream();
            if(errorStream!=null) IOUtil.toString(errorStream);
            response = resp;
            // a challenge is answered with registered credentials before the status is reported
            if(responseCode==401 && sendAuthorization(headers, urlStr, null, method, file, redirectCount))
               return doc;
            throw new ResponseException(caller+"; response error", resp, urlStr);
         }

         // The listener stored names lower-cased, so this lookup matches a content-type header
         // written in any case.
         String contentType = headers.getFirst("content-type");
         if(contentType==null){  // a body without a content type is taken as it comes
            InputStream is = connection.getInputStream();
            // The body is decoded with settings.charset, and the file argument goes to the parser
            // unchanged.
            parser.parseContent(new BufferedReader(new InputStreamReader(is, Charset.forName(settings.charset))), file);
            is.close();
         }
         else{
        	String contentTypeLC = contentType.toLowerCase();

            // Only the media type before the first semicolon is tested. For example
            // "application/xhtml+xml; charset=utf-8" gives "application/xhtml+xml", which ends in
            // "+xml" and is accepted. A charset parameter is never read; settings.charset decodes
            // every body.
            String[] contentTypeParts = contentTypeLC.split(";");
            boolean xhtmlOK = contentTypeParts[0].startsWith("text/html") || contentTypeParts[0].startsWith("text/xml") ||
            				  contentTypeParts[0].endsWith("+xml") || contentTypeParts[0].endsWith("+html");
            // When downloading to a file, any content type is accepted.
            boolean fileOK = file!=null;
            if(xhtmlOK || fileOK){
               // Encodings are matched by prefix. gzip is unpacked with GZIPInputStream and
               // deflate with InflaterInputStream, which expects zlib-wrapped data.
               String contentEncoding = headers.getFirst("content-encoding");
               if(contentEncoding==null){
                  InputStream is = connection.getInputStream();
                  Charset charSet = Charset.forName(settings.charset);
                  InputStreamReader isr = new InputStreamReader(is, charSet);
                  BufferedReader br = new BufferedReader(isr);
                  parser.parseContent(br, file);
                  isr.close();
                  is.close();
               }
               else if (contentEncoding.startsWith("gzip")){
                  InputStream is = connection.getInputStream();
                  GZIPInputStream gzis = new GZIPInputStream(is);
                  Charset charSet = Charset.forName(settings.charset);
                  InputStreamReader isr = new InputStreamReader(gzis, charSet);
                  BufferedReader br = new BufferedReader(isr);
                  parser.parseContent(br, file);
                  isr.close();
                  gzis.close();
                  is.close();
               }
               else if (contentEncoding.startsWith("deflate")){
                  InputStream is = connection.getInputStream();
                  InflaterInputStream iis = new InflaterInputStream(is);
                  Charset charSet = Charset.forName(settings.charset);
                  InputStreamReader isr = new InputStreamReader(iis, charSet);
                  BufferedReader br = new BufferedReader(isr);
                  parser.parseContent(br, file);
                  isr.close();
                  iis.close();
                  is.close();
               }
               else{
                  if(fileOK){  // unknown encoding is written to the file as raw bytes
                	 InputStream is = connection.getInputStream();
                	 BufferedInputStream bis = new BufferedInputStream(is);
                	 parser.writeContent(bis, file);
                	 is.close();
                  }
                  else{
                	  // The body is drained before the exception, and the response field is set so
                	  // the caller can inspect the status and headers.
                	  IOUtil.toString(connection.getInputStream());
                      response = resp;
                      throw new ResponseException(caller+"; response contains unsupported content-encoding ("+contentEncoding+")", resp, urlStr);
                  }
               }
            }
            else{
               boolean javascriptOK = contentType.toLowerCase().startsWith("application/x-javascript") ||
                                      contentType.toLowerCase().startsWith("text/x-js") ||
                                      contentType.toLowerCase().startsWith("text/javascript") ||
                                      contentType.toLowerCase().startsWith("application/javascript");
               boolean cssOK = contentType.startsWith("text/css");
               boolean plainTextOK = contentType.startsWith("text/plain");
               // Other types, such as images or scripts, are rejected unless a file is given; the
               // body is drained first.
               IOUtil.toString(connection.getInputStream());
               response = resp;
               throw new ResponseException(caller+"; response is of unsupported content type ("+contentType+")", resp, urlStr);
            }
         }
      }
      catch(NullPointerException npe){
         // A NullPointerException leaves as a RuntimeException, not a ResponseException, with the
         // stack trace in its message.
         throw new RuntimeException(caller+"; NullPointerException for location "+urlStr+"; e:\n"+IOUtil.stackTraceToString(npe));
      }
      catch(IOException ioException){
         // Connection failures, including timeouts, drain any error stream and disconnect. The
         // response field becomes null and the ResponseException carries no response.
         try {
            if(connection!=null){
               InputStream errorStream = connection.getErrorStream();
               if(errorStream!=null){
            	  try{
                     IOUtil.toString(errorStream);
            	  }
            	  catch(IOException e){}
               }
               connection.disconnect();
            }
         }
         catch(Exception e){}
         response = null;
         throw new ResponseException(caller+"; Connection error", response, urlStr);
      }
      catch(ResponseException re){
         // ResponseException is rethrown unchanged. It has to be caught before the general
         // Exception handler, which would turn it into a plain connection error.
         throw re;
      }
      catch(Exception e){
         // Any other exception is treated as a connection error, for example the
         // IllegalArgumentException that Charset.forName throws for an unknown name in
         // settings.charset.
         try{
            if(connection!=null){
               InputStream errorStream = connection.getErrorStream();
               if(errorStream!=null){
            	  try{
                     IOUtil.toString(errorStream);
            	  }
            	  catch(IOException e2){}
               }
               connection.disconnect();
            }
         }
         catch(Exception e2){}
         response = null;
         throw new ResponseException(caller+"; Connection error", response, urlStr);
      }

      DomBuilder db = parser.getDomBuilder();
      // The referer is set before the follow-ups below, so a retry or redirect sends this URL as
      // its referer.
      this.referer = urlStr;
      Element root = db.getRoot();
      // Links in the parsed tree are rewritten against the request URL even when a follow-up then
      // replaces the document.
      root.resolveUrls(urlStr, linkTags, urlAttributes);
      // The response is set before the follow-ups so that they can overwrite it with their own.
      // When a retry or redirect runs, this method returns the document the follow-up made
      // current. The headers they receive are the field, which still holds this response's map
      // because the local variable went out of scope with the try block.
      response = resp;

      // if www authorization goes along the specified realm, resend request with authorization header
      if(sendAuthorization(headers, urlStr, null, method, file, redirectCount))
    	  return doc;

      // see if a http redirect happened
      if(followHttpRedirect(headers, urlStr, file, redirectCount))
    	  return doc;

      // Reached only when no follow-up ran; the Document shares this response's header map.
      setDocument(new Document(this, urlStr, headers, db.getRoot(), db.getElementType()));
      // incomingHeaders holds this response's headers as text, as the listener recorded them.
      doc.setHeaderText(incomingHeaders.toString());

      if(cachingEnabled()){
         try{
            // The cached value is the serialized tree from innerHTML, with URLs already resolved,
            // not the raw body; a later hit parses that markup through openContent.
            cache.put(urlStr, doc.innerHTML());  // put the response in the cache
         }
         catch(CacheException ce){
        	throw new RuntimeException(caller+", CacheException for location "+urlStr+"; e:\n"+IOUtil.stackTraceToString(ce));
         }
      }
      // Both autosave targets are fixed file names under settings.outputPath, so each load
      // overwrites the previous file.
      if(settings.autoSaveAsHTML){
         String content = doc.innerHTML();
         try{
            IOUtil.write(new File(settings.outputPath+"/index.htm"), content);
         }
         catch(IOException ioe){
        	throw new RuntimeException(caller+"; IOException when attempting autosave; e: "+IOUtil.stackTraceToString(ioe));
         }
      }

      if(settings.autoSaveAsXML){
         String content = doc.innerHTML();
         try{
            IOUtil.write(new File(settings.outputPath+"/index.xml"), content);
         }
         catch(Exception e){
        	throw new RuntimeException(caller+"; IOException when attempting autosave; e: "+IOUtil.stackTraceToString(e));
         }
      }

      if(settings.autoRedirect){
         // The current redirect count is passed on, whereas doPost and doPut start their meta
         // redirects from 0.
         doc.followMetaRedirect(redirectCount);
      }

      return doc;
   }

   /**
    * Creates an HttpURLConnection with method and headers set, without connecting it. Headers are
    * applied in this order: form headers for POST, host, settings.defaultRequestHeaders,
    * additionalHeaders, then referer, cookie and authorization. setRequestProperty replaces an
    * earlier value of the same name, so later sources win.
    */
   private HttpURLConnection openConnection(String proxyHost, int proxyPort, String urlStr, String method, String referer, String cookieHeader, String authHeader, Map<String,String> additionalHeaders, int contentLength) throws MalformedURLException, IOException, ProtocolException{
	   URL url = new URL(urlStr);
       String host = url.getHost();
       int port = url.getPort();
       // The host header carries the port only when the URL names one, e.g. "h.example:8080".
       if(port!=-1) host += ":"+port;
       HttpURLConnection connection;

       // connection factory
       if(proxyHost!=null && proxyPort !=0){
          connection = new ProxyConnection(url, proxyHost, proxyPort);
       }
       else{
          connection = (HttpURLConnection)url.openConnection();
       }
       // Output is enabled only for the methods that write a body.
       if(method.equals("POST") || method.equals("PUT")) connection.setDoOutput(true);

       connection.setRequestMethod(method);
       connection.setAllowUserInteraction(false);
       // setFollowRedirects is static, so this turns off automatic redirects for every
       // HttpURLConnection in the JVM; followHttpRedirect handles Location headers instead.
       connection.setFollowRedirects(false);


       if(method.equals("POST")){
          connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
          // The length comes from the caller; doPost passes nvPairs.length().
          connection.setRequestProperty("content-length", ""+contentLength);
          connection.setRequestProperty("cache-control", "no-cache");
       }
       else if(method.equals("PUT")){
       }

       connection.setRequestProperty("host", host);


       // Default headers from settings can override the host and form headers set above.
       Set nameSet0 = settings.defaultRequestHeaders.keySet();
       ArrayList names0 = new ArrayList(nameSet0);
       for(int i=0; i<names0.size(); i++){
          String key = names0.get(i).toString();
          connection.setRequestProperty(key, settings.defaultRequestHeaders.get(key).toString());
       }

       // Per-request headers come after the defaults and override them.
       if(additionalHeaders!=null){
          Set nameSet = additionalHeaders.keySet();
          ArrayList names = new ArrayList(nameSet);
          for(int i=0; i<names.size(); i++){
             String key = names.get(i).toString();
             connection.setRequestProperty(key, additionalHeaders.get(key).toString());
          }
       }

       // A null value leaves the header out; an empty referer, as openContent sets it, is still
       // sent.
       if(referer!=null){
          connection.setRequestProperty("referer", referer);
       }
       if(cookieHeader!=null){
          connection.setRequestProperty("cookie", cookieHeader);
       }
       if(authHeader!=null){
          connection.setRequestProperty("authorization", authHeader);
       }
       return connection;
   }

   /**
    * Answers a www-authenticate Basic challenge by sending the request once more with credentials.
    * Returns true only when a follow-up was sent, and then doc and response come from it. An
    * authenticator whose realm is already set is not retried, so a second 401 for the same
    * credentials ends the cycle instead of looping.
    */
   private boolean sendAuthorization(MultiMap<String,String> headers, String requestUrl, String nvPairs, short requestMethod, File file, int redirectCount) throws ResponseException{
      List wwwAuthHeaders = headers.getIgnoreCase("www-authenticate");
      // Only the first www-authenticate header is used; any others only cause a warning.
      if(wwwAuthHeaders.size()>0){
         if(wwwAuthHeaders.size()>1 && settings.showWarnings)
            System.out.println("WARNING UserAgent.sendAuthorization; multiple www-authenticate headers; requestUrl: "+requestUrl);
         String wwwAuth = (String)wwwAuthHeaders.get(0);
         wwwAuth = wwwAuth.trim();
         String wwwAuthLC = wwwAuth.toLowerCase();
         // The realm is located in the lower-cased copy and cut from the original, so its case is
         // kept. For Basic realm="Secure Area" the word realm is at 6, "=" at 11 and the quotes at
         // 12 and 24, giving "Secure Area". An unquoted realm falls into the malformed branch.
         if(wwwAuthLC.startsWith("basic")){
            int realmIndex = wwwAuthLC.indexOf("realm", 5);
            int equalIndex = wwwAuthLC.indexOf("=", realmIndex+5);
            int firstQuoteIndex = wwwAuthLC.indexOf('"', equalIndex+1);
            int secondQuoteIndex = wwwAuthLC.indexOf('"', firstQuoteIndex+1);
            if(realmIndex!=-1 && equalIndex!=-1 && firstQuoteIndex!=-1 && secondQuoteIndex!=-1){
               String realm = wwwAuth.substring(firstQuoteIndex+1, secondQuoteIndex);
               AuthRealmKey key = new AuthRealmKey(realm, requestUrl);
               BasicAuthenticator authenticator = basicAuthenticators.get(key);
               if(authenticator==null){ //response www-authenticate header's realm did not match requesturl
     				return false;
               }
               else{
                  if(authenticator.getRealmKey().getRealm()!=null){
                     if(settings.showWarnings)
                        System.out.println("WARNING UserAgent.sendAuthorization; authenticator's realm:\n"+authenticator.getRealmKey().getRealm()+"\nand requestUrl:\n"+requestUrl+"\nuser not authorized by authenticator, not resending.");
                     return false;  // authenticated once already
                  }
                  else{
                     try{
                        String dir = getUrlDirectory(requestUrl);
                        authenticator.getRealmKey().setRealm(dir);
                     }
                     catch(Exception e){
                        if(settings.showWarnings)
                           System.out.println("WARNING UserAgent.sendAuthorization; invalid requestUrl: "+e.toString()+", proceeding");
                     }
                     // GET retries keep the file and the redirect count. POST, DELETE and PUT
                     // retries pass a null header array, which toMap turns into an empty map, so
                     // extra headers from the original request are not repeated.
                     if(requestMethod==HttpRequest.GET_REQUEST){
                    	doDownloadDocument(requestUrl, file, redirectCount);
                        return true;
                     }
                     else if(requestMethod==HttpRequest.POST_REQUEST){
                        sendPOST(requestUrl, nvPairs, null);
                        return true;
                     }
                     else if(requestMethod==HttpRequest.DELETE_REQUEST){
                        sendDELETE(requestUrl, null);
                        return true;
                     }
                     else if(requestMethod==HttpRequest.PUT_REQUEST){
                        sendPUT(requestUrl, nvPairs, null);
                        return true;
                     }
                     else{
                        if(settings.showWarnings)
                           System.out.println("WARNING UserAgent.sendAuthorization; unknown requestType: "+HttpRequest.methodToString(requestMethod));
                        return false;
                     }
                  }
               }
            }
            else{
               if(settings.showWarnings)
                  System.out.println("WARNING UserAgent.sendAuthorization; malformed www-authenticate (basic) header at "+requestUrl+":\n"+wwwAuth);
               return false;
            }
         }
         else if(wwwAuthLC.startsWith("digest")){
            // Digest and Passport challenges are only reported, never answered, so the original
            // response stands.
            if(settings.showWarnings)
               System.out.println("WARNING UserAgent.sendAuthorization; unsupported www-authenticate (digest) header at "+requestUrl+":\n"+wwwAuth);
            return false;
         }
         else if(wwwAuth.toUpperCase().startsWith("PASSPORT")){
            if(settings.showWarnings)
               System.out.println("WARNING UserAgent.sendAuthorization; non-negotiable passport www-authentication header at "+requestUrl+":\n"+wwwAuth);
            return false;
         }
         else{
            if(settings.showWarnings)
               System.out.println("WARNING UserAgent.sendAuthorization; malformed www-authenticate header at "+requestUrl+":\n"+wwwAuth);
            return false;
         }
      }
      else return false;
   }

   private static String getUrlDirectory(String urlStr) throws Exception{   // "http://site.example/a/index.htm?page=1" -> "http://site.example/a"

      URL url = null;
      try{ url = new URL(urlStr); }
      catch(Exception e){
         throw new Exception("UserAgent.getDir; "+e.toString()+"; urlStr: " + urlStr);
      }

      String protocol = url.getProtocol();
      String host = url.getAuthority();  // with the port, if any
      String path = url.getPath();

      // For "/a/b/c.htm" the last slash is at 4, so the directory part is "/a/b".
      int p = path.lastIndexOf('/');
      if(p!=-1){
         String pathDirectory = path.substring(0, p);
         return protocol + "://" + host + pathDirectory;
      }
      else{
         return protocol + "://" + host;
      }
   }

   /**
    * Follows a Location header whatever the status code, always as a GET with the count raised by
    * one, so a redirected POST or PUT continues as a GET at count 1. A relative location is
    * resolved against the current URL. If that fails, the method returns false and the current
    * response becomes the document.
    */
   private boolean followHttpRedirect(MultiMap<String,String> headers, String baseUrl, File file, int redirectCount) throws ResponseException{
      List locations = headers.getIgnoreCase("location");
      if(locations.size()>0){
         if(locations.size()>1 && settings.showWarnings)
            System.out.println("WARNING UserAgent.followHttpRedirect; multiple location headers; baseUrl: "+baseUrl);
         String urlStr = (String)locations.get(0);
         try{
            urlStr = toAbsoluteUrl(baseUrl, urlStr);
         }
         catch(Exception e){
            return false;
         }
         //force GETs
         doDownloadDocument(urlStr, file, redirectCount+1);
         return true;
      }
      else{
         return false;
      }
   }

   static String toAbsoluteUrl(String baseUrlStr, String urlStr) throws Exception{

      URL baseUrl;
      try{
         baseUrl = new URL(baseUrlStr);
      }
      catch(Exception e0){
         throw new Exception("UserAgent.toAbsoluteUrl(); invalid baseUrl; baseUrl: "+null);
      }

      try{
         Matcher m = schemePattern.matcher(urlStr); // return if urlStr starts with a scheme name, (i.e. http:, ftp:, file:, ldap:)
         if(m.find()) return urlStr;
         // Reached only for strings the pattern rejects; without a known protocol the constructor
         // throws MalformedURLException, which leads to the relative cases below.
         URL url = new URL(urlStr);
         return url.toString();
      }
      catch(MalformedURLException mue){

         if(urlStr.startsWith("//")){
            // scheme-relative url: take the scheme of the base url
            try{
               URL result = new URL(baseUrl.getProtocol()+":"+urlStr);
               return result.toString();
            }
            catch(Exception e){
               throw new Exception("UserAgent.toAbsoluteUrl(); invalid urlStr; urlStr: "+urlStr);
            }
         }
         else if(urlStr.startsWith("/")){
            // host-relative url: take the scheme and host of the base url
            try{
               // The base port is kept, with -1 meaning the scheme's default; the base path and
               // query are discarded.
               URL result = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), urlStr);
               return result.toString();
            }
            catch(Exception e){
               throw new Exception("UserAgent.toAbsoluteUrl(); invalid urlStr; urlStr: "+urlStr);
            }
         }
         else{
            // path-relative url: resolve against the directory of the base url's path
            String path = baseUrl.getPath();
            int p = path.lastIndexOf('/');
            if(p==-1){  // if the base has no path, resolve against the root
               path = "/"+urlStr;
            }
            else{
               // With base path "/a/b.htm", "?q=1" gives "/a/b.htm?q=1" and "c.htm" gives
               // "/a/c.htm". With base path "/a/" the query takes the other branch and gives
               // "/a/?q=1".
               if((urlStr.startsWith("#") || urlStr.startsWith("?")) && !path.endsWith("/")){
                  // an anchor or a query is appended directly to the base path
                  path = path + urlStr;
               }
               else{
                  String newPath = path.substring(0, p); //remove the last directory/file off the path
                  path = newPath + "/" + urlStr; //concatenate the current directory path, ie. "posts/", to the urlStr
               }
            }

            try{
               // The base query never carries over, because only getPath was used to build the
               // path.
               URL result = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), path);
               return result.toString();
            }
            catch(Exception e){
               throw new Exception("UserAgent.toAbsoluteUrl(); invalid args; baseUrlStr/urlStr: "+baseUrlStr+" / "+urlStr);
            }
         }
      }
   }

   public Document sendPUT(String urlStr, String postData) throws ResponseException {
	   String cookieHeader = getCookieHeader(urlStr);
	   String authHeader = getBasicAuthenticationHeader(urlStr);

	   return doPut(proxyHost, proxyPort, urlStr, postData, referer, cookieHeader, authHeader, null, 0);
   }

   public Document sendPUT(String urlStr, String postData, String... additionalHeadLines) throws ResponseException {
	   String cookieHeader = getCookieHeader(urlStr);
	   String authHeader = getBasicAuthenticationHeader(urlStr);
	   Map<String, String> additionalHeaders = toMap(additionalHeadLines);

	   return doPut(proxyHost, proxyPort, urlStr, postData, referer, cookieHeader, authHeader, additionalHeaders, 0);
   }

   /**
    * Sends a PUT with nvPairs as the body and parses an HTML or XML reply. Unlike doHttpMethod it
    * has no cache, no redirect limit and no file output. It stores cookies only after a successful
    * reply, and its follow-ups start at redirect count 0.
    */
   private Document doPut(String proxyHost, int proxyPort, String urlStr, String nvPairs, String referer, String cookieHeader, String authHeader, Map<String,String> extraRequestHeaders, int redirectCount) throws ResponseException{
		if(settings.enableDefaultDTD==false){
			clearFilter(null);
		}
		HttpURLConnection connection = null;

		if(settings.showHeaders)
			System.out.println("Requesting (PUT request): "+urlStr);
		HttpResponse resp = new HttpResponse(urlStr);
		resp.setCached(false);

		try{
			MultiMap<String, String> headers;
			connection = openConnection(proxyHost, proxyPort, urlStr, "PUT", referer, cookieHeader, authHeader, extraRequestHeaders, nvPairs.length());
			connection.setConnectTimeout(20000); // in milliseconds
			connection.setReadTimeout(30000); // in milliseconds

            // Request headers are reported before getOutputStream, which opens the connection.
            notifyConnectionHeaders(connection, 2, urlStr);
         	// The body is written in full and the stream closed before getResponseCode reads the
         	// reply.
         	OutputStream os = connection.getOutputStream();
         	PrintWriter pw = new PrintWriter(os);
         	pw.print(nvPairs);
         	pw.flush();
         	pw.close();
         	os.close();

         	int responseCode = connection.getResponseCode();
         	resp.setStatus(responseCode);
         	resp.setMessage(connection.getResponseMessage());
         	notifyConnectionHeaders(connection, 1, null);
         	headers = this.headers;
			resp.setHeaders(headers);

			// A 401 challenge can lead to one PUT retry with the same body; other errors throw
			// with the response set.
			if(responseCode>=400){  //http errors
            	response = resp;
            	if(responseCode==401 && sendAuthorization(headers, urlStr, nvPairs, HttpRequest.PUT_REQUEST, null, 0))
            		return doc;
            	throw new ResponseException("UserAgent.doPut; response error", resp, urlStr);
         	}

			String contentType = headers.getFirst("content-type");
			// Content types are matched case-sensitively, and a missing type counts as HTML. Types
			// ending in "+xml" are rejected here, although doHttpMethod accepts them.
			if(contentType==null || contentType.startsWith("text/html") || contentType.startsWith("text/xml")){
				String contentEncoding = headers.getFirst("content-encoding");
                if(contentEncoding==null){
                	InputStream is = connection.getInputStream();
                	Charset charSet = Charset.forName(settings.charset);
                	InputStreamReader isr = new InputStreamReader(is, charSet);
                   	BufferedReader br = new BufferedReader(isr);
                    parser.parseReader(br);
                    isr.close();
                   	is.close();
                }
                else if (contentEncoding.startsWith("gzip")){
                    InputStream is = connection.getInputStream();
                    GZIPInputStream gzis = new GZIPInputStream(is);
                    Charset charSet = Charset.forName(settings.charset);
                    InputStreamReader isr = new InputStreamReader(gzis, charSet);
                    BufferedReader br = new BufferedReader(isr);
                    parser.parseReader(br);
                    isr.close();
                    gzis.close();
                    is.close();
                }
                else if (contentEncoding.startsWith("deflate")){
                    InputStream is = connection.getInputStream();
                    InflaterInputStream iis = new InflaterInputStream(is);
                    Charset charSet = Charset.forName(settings.charset);
                    InputStreamReader isr = new InputStreamReader(iis, charSet);
                    BufferedReader br = new BufferedReader(isr);
                    parser.parseReader(br);
                    isr.close();
                    iis.close();
                    is.close();
                }
                else{
                    IOUtil.toString(connection.getInputStream());
                    response = resp;
                    throw new ResponseException("UserAgent.doPut; response has unsupported content-encoding("+contentEncoding+")", resp, urlStr);
                }
            }
            else{
            	IOUtil.toString(connection.getInputStream());
                response = resp;
                throw new ResponseException("UserAgent.doPut; response contains unsupported content-type ("+contentType+")", resp, urlStr);
            }
		}
		catch(NullPointerException npe){
			throw new RuntimeException("UserAgent.doPut; NullPointerException for location "+urlStr+"; e:\n"+IOUtil.stackTraceToString(npe));
		}
      	catch(IOException ioException){
         	try{
            	if(connection!=null){
               		// Any error body is read and thrown away; the response field becomes null and
               		// the ResponseException carries no response.
               		InputStream errorStream = connection.getErrorStream();
               		if(errorStream!=null){
               			try{
                        	IOUtil.toString(errorStream);
               			}
               			catch(IOException e){}
                    }
            	}
         	}
         	catch(Exception e){}
         	response = null;
         	throw new ResponseException("UserAgent.doPut; Connection error", response, urlStr);
      	}
      	catch(ResponseException re){
         	throw re;
      	}
      	catch(Exception e){
         	// The connection can still be null here; the NullPointerException that disconnect then
         	// raises is swallowed by the inner catch.
         	try{ connection.disconnect(); }
         	catch(Exception e2){}
         	response = null;
         	throw new ResponseException("UserAgent.doPut; Connection error", response, urlStr);
      	}

      	DomBuilder db = parser.getDomBuilder();
      	// Set before the follow-ups so that a retry or redirect sends this URL as its referer.
      	this.referer = urlStr;
      	Element root = db.getRoot();
      	root.resolveUrls(urlStr, linkTags, urlAttributes);

      	// Cookies are stored only here, after a successful reply, so Set-Cookie headers on an
      	// error response to a PUT are not kept.
      	addCookies(urlStr, headers);

      	response = resp;
      	// A www-authenticate header on a successful reply also triggers a retry. headers here is
      	// the field, which still holds this reply's map.
      	if(sendAuthorization(headers, urlStr, nvPairs, HttpRequest.PUT_REQUEST, null, 0))
      		return doc;

      	// see if a http redirect happened
      	if(followHttpRedirect(headers, urlStr, null, 0))
      		return doc;

      	setDocument(new Document(this, urlStr, headers, db.getRoot(), db.getElementType()));
      	doc.setHeaderText(incomingHeaders.toString());

         if(settings.autoSaveAsHTML){
            String content = doc.innerHTML();
            try{
               IOUtil.write(new File(settings.outputPath+"/index.htm"), content);
            }
            catch(IOException ioe){
               throw new RuntimeException("UserAgent.doPut; IOException when attempting autosave; e: "+IOUtil.stackTraceToString(ioe));
            }
         }
         if(settings.autoSaveAsXML){
            String content = doc.innerHTML();
            try{
               IOUtil.write(new File(settings.outputPath+"/index.xml"), content);
            }
            catch(IOException ioe){
               throw new RuntimeException("UserAgent.doPut; IOException when attempting autosave; e: "+IOUtil.stackTraceToString(ioe));
            }
         }
         if(settings.autoRedirect){
             // The meta redirect starts from count 0 whatever chain led here.
             doc.followMetaRedirect(0);
         }

         return doc;
   }


   /**
    * HEAD requests carry cookies, the referer and extra headers, but never Basic credentials.
    */
   public HttpResponse sendHEAD(String urlStr, String... additionalHeadLines) throws ResponseException {
		String cookieHeader = getCookieHeader(urlStr);
		Map<String, String> additionalHeaders = toMap(additionalHeadLines);
		return doHead(proxyHost, proxyPort, urlStr, referer, cookieHeader, additionalHeaders);
   }

   public HttpResponse sendHEAD(String urlStr) throws ResponseException {
		String cookieHeader = getCookieHeader(urlStr);
		return doHead(proxyHost, proxyPort, urlStr, referer, cookieHeader, null);
   }

    /**
     * Fetches only the status and headers. The current document, referer and parser stay as they
     * were, and the HttpResponse is both returned and stored in the response field. Errors with
     * status 400 or more throw without an authorization retry.
     */
    private HttpResponse doHead(String proxyHost, int proxyPort, String urlStr, String referer, String cookieHeader, Map<String,String> extraRequestHeaders) throws ResponseException{
		if(settings.enableDefaultDTD==false){
			clearFilter(null);
		}

		HttpURLConnection connection = null;

		if(settings.showHeaders)
			System.out.println("Requesting (HEAD request): "+urlStr);
		HttpResponse resp = new HttpResponse(urlStr);
		resp.setCached(false);

		try{
			MultiMap<String, String> headers;
			// A null authorization header and length -1 are passed, because HEAD sends neither
			// credentials nor a body.
			connection = openConnection(proxyHost, proxyPort, urlStr, "HEAD", referer, cookieHeader, null, extraRequestHeaders, -1);
			connection.setConnectTimeout(20000); // in milliseconds
			connection.setReadTimeout(30000); // in milliseconds

         	notifyConnectionHeaders(connection, 2, urlStr);
         	int responseCode = connection.getResponseCode();
         	resp.setStatus(responseCode);
         	resp.setMessage(connection.getResponseMessage());
         	notifyConnectionHeaders(connection, 1, null);
         	headers = this.headers;

            resp.setHeaders(headers);

			// No body is read, even for errors.
			if(responseCode>=400){  //http errors
            	response = resp;
            	throw new ResponseException("UserAgent.doHead; response error", resp, urlStr);
         	}
		}
		catch(MalformedURLException mue2){
			// MalformedURLException has to be caught before IOException, its superclass, so that
			// it reports a malformed URL instead of a connection error.
			if(settings.showWarnings)
	     		System.out.println("UserAgent.doHead; malformed url, url: "+urlStr);
			response = null;
			throw new ResponseException("UserAgent.doHead; malformed url", response, urlStr);
		}
		catch(IOException ioException){
			try{
				if(connection!=null){
               		InputStream errorStream = connection.getErrorStream();
               		if(errorStream!=null){
               			try{
                        	IOUtil.toString(errorStream);
               			}
               			catch(IOException e){}
                    }
            	}
         	}
         	catch(Exception e){}
         	response = null;
         	throw new ResponseException("UserAgent.doHead; Connection error", response, urlStr);
      	}
      	catch(ResponseException re){
         	throw re;
      	}
      	catch(Exception e){
         	try{ connection.disconnect(); }
         	catch(Exception e2){}
         	response = null;
         	throw new ResponseException("UserAgent.doHead; Connection error", response, urlStr);
      	}

      	// Cookies from a successful HEAD reply are stored like those of any other request.
      	addCookies(urlStr, headers);

		response = resp;
		return resp;
	}


	/**
	 * Each Set-Cookie header becomes one Cookie bound to the request URL. A header that fails to
	 * parse is skipped, with a warning if enabled, so one bad cookie does not fail the request.
	 */
	private void addCookies(String urlStr, MultiMap<String,String> responseHeaders){
      List setCookieHeaders = responseHeaders.getIgnoreCase("Set-Cookie");

      for(int i=0; i<setCookieHeaders.size(); i++){
         String setCookieHeader = (String)setCookieHeaders.get(i);
         try{
            Cookie cookie = new Cookie(urlStr, setCookieHeader);
            cookieJar.addCookie(cookie);
         }
         catch(Exception e){
            if(settings.showWarnings)
               System.out.println("WARNING addCookies; Exception creating cookie; e:\n"+IOUtil.stackTraceToString(e));
         }
      }
   }

   /**
    * Builds the cookie header from jar cookies whose domain matches the host and whose path is a
    * case-insensitive prefix of the request path. Expired cookies are skipped but stay in the jar.
    * If cookies a=1 and b=2 both match, the result is "a=1; b=2". Returns null when nothing
    * matches or the URL cannot be parsed, and openConnection then sends no cookie header.
    */
   private String getCookieHeader(String urlStr){
      StringBuffer result = new StringBuffer();
      List cookies = cookieJar.getCookies();

      // a request url has to yield a valid url object
      URL url = null;
      try{ url = new URL(urlStr); }
      catch(MalformedURLException e){
         return null;
      }

      boolean first = true;
      for(int i=0; i<cookies.size(); i++){
         Cookie cookie = (Cookie)cookies.get(i);
         boolean domainMatch = domainMatches(url.getHost(), cookie.getDomain());
         if(domainMatch){
            String requestPath = url.getPath().toLowerCase();
            if(requestPath.equals("")) requestPath = "/";
            boolean pathMatch = requestPath.startsWith(cookie.getPath().toLowerCase());
            if(pathMatch && !cookie.isExpired()){
               if(!first) result.append("; ");
               result.append(cookie.getNameValuePair());
               first = false;
            }
         }
      }
      if(result.toString().equals("")) return null;
      return result.toString();
   }

   private static boolean domainMatches(String host, String domain){
      String h = host.toLowerCase();
      String d = domain.toLowerCase();
      if(d.startsWith(".")) d = d.substring(1);
      return h.equals(d) || h.endsWith("." + d);
   }

   /**
    * Only saves the cookie jar; the agent keeps no connection in a field between calls.
    */
   public void close() throws IOException{
	   cookieJar.saveCookies();
   }

   /**
    * A null body is sent as an empty string, so the content-length header becomes 0.
    */
   public Document sendPOST(String urlStr, String nvPairs) throws ResponseException{
      if(nvPairs==null) nvPairs = "";
      String cookieHeader = getCookieHeader(urlStr);
      String authHeader = getBasicAuthenticationHeader(urlStr);

      return doPost(proxyHost, proxyPort, urlStr, nvPairs, referer, cookieHeader, authHeader, null, 0);
   }

   public Document sendPOST(String urlStr, String nvPairs, String... additionalHeadLines) throws ResponseException{
      if(settings.enableDefaultDTD==false){
         clearFilter(null);
      }
      if(nvPairs==null) nvPairs = "";
      String cookieHeader = getCookieHeader(urlStr);
      String authHeader = getBasicAuthenticationHeader(urlStr);
      Map<String, String> additionalHeaders = toMap(additionalHeadLines);

      return doPost(proxyHost, proxyPort, urlStr, nvPairs, referer, cookieHeader, authHeader, additionalHeaders, 0);
   }

   /**
    * Sends form data as application/x-www-form-urlencoded and parses an HTML or XML reply. It
    * follows the same steps as doPut: no cache, no file output, cookies only on success,
    * follow-ups from count 0.
    */
   private Document doPost(String proxyHost, int proxyPort, String requestUrl, String nvPairs, String referer, String cookieHeader, String authHeader, Map<String,String> additionalHeaders, int redirectCount) throws ResponseException{
      if(settings.enableDefaultDTD==false){
         clearFilter(null);
      }
      HttpURLConnection connection = null;

      if(settings.showHeaders)
         System.out.println("Requesting (POST request): "+requestUrl);
      HttpResponse resp = new HttpResponse(requestUrl+" ["+"posting "+nvPairs+"]");
      resp.setCached(false);

      // A POST always starts at count 0, so this check fails only when settings.maxRedirects is
      // negative.
      if(0>settings.maxRedirects){
         resp.setStatus(409);
         resp.setMessage("Exceeded maximum allowable redirects ("+settings.maxRedirects+").");
         response = resp;
         throw new ResponseException("UserAgent.doPost; response error", resp, requestUrl+" ["+"posting "+nvPairs+"]");
      }

      try{
         MultiMap<String, String> headers;
         connection = openConnection(proxyHost, proxyPort, requestUrl, "POST", referer, cookieHeader, authHeader, additionalHeaders, nvPairs.length());
         connection.setConnectTimeout(20000); // in milliseconds
         connection.setReadTimeout(30000); // in milliseconds

         notifyConnectionHeaders(connection, 2, requestUrl);
         // getOutputStream opens the connection, so the request headers have already been reported
         // above.
         OutputStream os = connection.getOutputStream();
         PrintWriter pw = new PrintWriter(os);
         pw.print(nvPairs);
         pw.flush();
         pw.close();
         os.close();

         int responseCode = connection.getResponseCode();
         resp.setStatus(responseCode);
         resp.setMessage(connection.getResponseMessage());
         notifyConnectionHeaders(connection, 1, null);
         headers = this.headers;
         resp.setHeaders(headers);

         if(responseCode>=400){  // http errors
            response = resp;
            // A 401 challenge can lead to one re-post of the same data; any other error status
            // throws with the response set.
            if(responseCode==401 && sendAuthorization(headers, requestUrl, nvPairs, HttpRequest.POST_REQUEST, null, 0))
               return doc;
            throw new ResponseException("UserAgent.doPost; response error", resp, requestUrl+" ["+"posting "+nvPairs+"]");
         }

         String contentType = headers.getFirst("content-type");
         // Same content-type rule as in doPut: case-sensitive prefixes, and a missing type counts
         // as HTML.
         if(contentType==null || contentType.startsWith("text/html") || contentType.startsWith("text/xml")){
            String contentEncoding = headers.getFirst("content-encoding");
            if(contentEncoding==null){
               InputStream is = connection.getInputStream();
               Charset charSet = Charset.forName(settings.charset);
               InputStreamReader isr = new InputStreamReader(is, charSet);
               BufferedReader br = new BufferedReader(isr);
               parser.parseReader(br);
               isr.close();
               is.close();
            }
            else if (contentEncoding.startsWith("gzip")){
               InputStream is = connection.getInputStream();
               GZIPInputStream gzis = new GZIPInputStream(is);
               Charset charSet = Charset.forName(settings.charset);
               InputStreamReader isr = new InputStreamReader(gzis, charSet);
               BufferedReader br = new BufferedReader(isr);
               parser.parseReader(br);
               isr.close();
               gzis.close();
               is.close();
            }
            else if (contentEncoding.startsWith("deflate")){
               InputStream is = connection.getInputStream();
               InflaterInputStream iis = new InflaterInputStream(is);
               Charset charSet = Charset.forName(settings.charset);
               InputStreamReader isr = new InputStreamReader(iis, charSet);
               BufferedReader br = new BufferedReader(isr);
               parser.parseReader(br);
               isr.close();
               iis.close();
               is.close();
            }
            else{
            	IOUtil.toString(connection.getInputStream());
                    response = resp;
                    throw new ResponseException("UserAgent.doPost; response has unsupported content-encoding("+contentEncoding+")", resp, requestUrl+" ["+"posting "+nvPairs+"]");
            }
         }
         else{
            IOUtil.toString(connection.getInputStream());
            response = resp;
            throw new ResponseException("UserAgent.doPost; response contains unsupported content-type ("+contentType+")", resp, requestUrl+" ["+"posting "+nvPairs+"]");
         }
      }
      catch(NullPointerException npe){
         throw new RuntimeException("UserAgent.doPost; NullPointerException for location "+requestUrl+"; e:\n"+IOUtil.stackTraceToString(npe));
      }
      catch(IOException ioException){
         try{
            if(connection!=null){
               InputStream errorStream = connection.getErrorStream();
               if(errorStream!=null){
            	  try{
                     IOUtil.toString(errorStream);
            	  }
            	  catch(IOException e){}
               }
            }
         }
         catch(Exception e){}
         response = null;
         throw new ResponseException("UserAgent.doPost; Connection error", response, requestUrl+" ["+"posting "+nvPairs+"]");
      }
      catch(ResponseException re){
         throw re;
      }
      catch(Exception e){
         // The connection can still be null here; the resulting NullPointerException is swallowed
         // by the inner catch.
         try{ connection.disconnect(); }
         catch(Exception e2){}
         response = null;
         throw new ResponseException("UserAgent.doPost; Connection error", response, requestUrl+" ["+"posting "+nvPairs+"]");
      }

      DomBuilder db = parser.getDomBuilder();
      // Set before the follow-ups so that a retry or redirect sends this URL as its referer.
      this.referer = requestUrl;
      Element root = db.getRoot();
      root.resolveUrls(requestUrl, linkTags, urlAttributes);

      // Cookies from error replies never get here, so only a successful POST stores them.
      addCookies(requestUrl, headers);

      response = resp;
      // Authorization retries re-post nvPairs; a Location header, handled next, continues as a
      // GET.
      if(sendAuthorization(headers, requestUrl, nvPairs, HttpRequest.POST_REQUEST, null, 0))
         return doc;

      // see if a http redirect happened
      if(followHttpRedirect(headers, requestUrl, null, 0))
         return doc;

      setDocument(new Document(this, requestUrl, headers, db.getRoot(), db.getElementType()));

      doc.setHeaderText(incomingHeaders.toString());

      if(settings.autoSaveAsHTML){
         String content = doc.innerHTML();
         try{
            IOUtil.write(new File(settings.outputPath+"/index.htm"), content);
         }
         catch(IOException ioe){
            throw new RuntimeException("UserAgent.doPost; IOException when attempting autosave; e: "+IOUtil.stackTraceToString(ioe));
         }
      }
      if(settings.autoSaveAsXML){
         String content = doc.innerHTML();
         try{
            IOUtil.write(new File(settings.outputPath+"/index.xml"), content);
         }
         catch(IOException ioe){
            throw new RuntimeException("UserAgent.doPost; IOException when attempting autosave; e: "+IOUtil.stackTraceToString(ioe));
         }
      }
      if(settings.autoRedirect){
         // The meta redirect starts from count 0, like in doPut.
         doc.followMetaRedirect(0);
      }

      return doc;
   }

   public Document getDocument(){
      return doc;
   }

   /**
    * Reads the whole file into one string with settings.charset, 8192 characters at a time.
    * Closing the FileInputStream in finally releases the file even when decoding throws.
    */
   private String readFile(File file) throws IOException{
	   Charset charSet = Charset.forName(settings.charset);
	   FileInputStream fis = new FileInputStream(file);
	   try{
           BufferedReader reader = new BufferedReader(new InputStreamReader(fis, charSet));
           StringBuilder builder = new StringBuilder();
           char[] buffer = new char[8192];
           int read;
           while ((read = reader.read(buffer, 0, buffer.length)) > 0){
        	   builder.append(buffer, 0, read);
           }
           return builder.toString();
       }
	   finally{
		   fis.close();
	   }
   }
}
