package com.lanrebex;

import com.lanrebex.util.MultiMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A class that represents a HTTP request. Instances of HttpRequest are constructed with the
 * static factory methods:
 * <ul>
 *  <li>{@link #make}
 *  <li>{@link #makeGET(String, MultiMap, Map)}
 *  <li>{@link #makeGET(String)}
 *  <li>{@link #makePOST(String, MultiMap, Map)}
 *  <li>{@link #makePOST(String, MultiMap)}
 *  <li>{@link #makePUT(String, String, Map)}
 *  <li>{@link #makePUT(String, String)}
 *  <li>{@link #makeDELETE(String, Map)}
 *  <li>{@link #makeDELETE(String)}
 *  <li>{@link #makeHEAD(String, Map)}
 *  <li>{@link #makeHEAD(String)}
 * </ul>
 *
*/

public class HttpRequest {

    /**
     * Holds one of the *_REQUEST codes. The constructor accepts any short, and methodToString
     * prints unknown codes as numbers.
     */
    private short method;
    private String url;
    private MultiMap <String, String> nameValuePairs;
    private String content;
    private Map<String,String> additionalHeaders;
    private File file = null;
    // 10 multipart, 11 url-encoded
    private short enctype = 11;
    private MultiMap<String, File> nameFilePairs = new MultiMap<String, File>();
    public static final short POST_REQUEST = 1;
    public static final short GET_REQUEST = 2;
    public static final short HEAD_REQUEST = 3;
    public static final short DELETE_REQUEST = 4;
    public static final short PUT_REQUEST = 5;

    /**
     * Contructs a new HttpRequest instance.
     * @param method The method to use for this request.
     * @param url The url to use for this request.
     * @param nameValuePairs The name value pairs to use for this request.
     * @param content The content to use for this request.
     * @param additionalHeaders Any additional headers to use for this request.
     */
    private HttpRequest(short method, String url, MultiMap<String, String> nameValuePairs, String content, Map<String,String> additionalHeaders) {

        // A null map is replaced with a new empty one, so the getters never return null and
        // add/remove need no null checks. Maps that are passed in are kept by reference, so later
        // changes by the caller show up in this request.
        if (nameValuePairs != null) {
            this.nameValuePairs = nameValuePairs;
        }
        else {
            this.nameValuePairs = new MultiMap <String, String> ();
        }
        if (additionalHeaders != null) {
            this.additionalHeaders = additionalHeaders;
        }
        else {
            this.additionalHeaders = new LinkedHashMap<String,String> ();
        }

        // The defaults above are already built when this throws, but the instance is never
        // returned.
        if (url == null) {
            throw new RuntimeException("HttpRequest.HttpRequest; null url parameter");
        }

        // Only PUT may carry content. A PUT with null content is allowed. For example,
        // make(GET_REQUEST, url, null, "x", null) throws here.
        if (method != HttpRequest.PUT_REQUEST && content != null) {
            throw new RuntimeException("HttpRequest.HttpRequest; content present for non-PUT request");
        }

        this.content = content;
        this.method = method;
        this.url = url;

    }

    /**
     * Constructs a new HttpRequest instance representing a request with the given method to the given url, with the
     * given name value pairs and additional headers.
     *
     * @param method The method to be used in this request.
     * @param url The url of the request.
     * @param nameValuePairs The name value pairs for the request.
     * @param content The content to be used for the request.
     * @param additionalHeaders Any additional headers to use.
     * @return The created request instance.
     */
    public static HttpRequest make(short method, String url, MultiMap<String,String> nameValuePairs, String content, Map<String,String> additionalHeaders) {

        // This goes through the same constructor checks as the named factories, so the
        // method/content rule still holds.
        return(new HttpRequest(method, url, nameValuePairs, content, additionalHeaders));
    }

    /**
     * Constructs a new HttpRequest instance as make does, with the encoding type (10 multipart, 11 url-encoded) and
     * the files of a form.
     *
     * @param method The method to be used in this request.
     * @param url The url of the request.
     * @param enctype The encoding type of the request.
     * @param nameValuePairs The name value pairs for the request.
     * @param nameFilePairs The name file pairs for the request.
     * @param content The content to be used for the request.
     * @param additionalHeaders Any additional headers to use.
     * @return The created request instance.
     */
    public static HttpRequest make(short method, String url, short enctype, MultiMap<String,String> nameValuePairs, MultiMap<String,File> nameFilePairs, String content, Map<String,String> additionalHeaders) {
        HttpRequest request = new HttpRequest(method, url, nameValuePairs, content, additionalHeaders);
        request.enctype = enctype;
        if (nameFilePairs != null) {
            request.nameFilePairs = nameFilePairs;
        }
        return(request);
    }

    /**
     * Constructs a new HttpRequest instance representing a GET method request to the given url, with the given name
     * value pairs and additional headers.
     *
     * @param url The url of the request.
     * @param nameValuePairs The name value pairs to use for the request.
     * @param additionalHeaders Any additional headers to use.
     * @return The created request instance.
     */
    public static HttpRequest makeGET(String url, MultiMap<String,String> nameValuePairs, Map<String,String> additionalHeaders) {
        return(new HttpRequest(HttpRequest.GET_REQUEST, url, nameValuePairs, null, additionalHeaders));
    }

    /**
     * Constructs a new HttpRequest instance representing a GET method request to the given url.
     *
     * @param url The url for this request.
     * @return The created request instance.
     */
    public static HttpRequest makeGET(String url) {
        return(new HttpRequest(HttpRequest.GET_REQUEST, url, null, null, null));
    }

    /**
     * Constructs a new HttpRequest instance representing a POST method request to the given url, with the given name
     * value pairs and additional headers.
     *
     * @param url The url of the request.
     * @param nameValuePairs The name value pairs for the request.
     * @param additionalHeaders Any additional headers to use.
     * @return The created request instance.
     */
    public static HttpRequest makePOST(String url, MultiMap<String,String> nameValuePairs, Map<String,String> additionalHeaders) {
        return(new HttpRequest(HttpRequest.POST_REQUEST, url, nameValuePairs, null, additionalHeaders));
    }

    /**
     * Constructs a new HttpRequest instance representing a POST method request to the given url, with the given name
     * value pairs.
     *
     * @param url The url of the request.
     * @param nameValuePairs The name value pairs for the request.
     * @return The created request instance.
     */
    public static HttpRequest makePOST(String url, MultiMap<String,String> nameValuePairs) {
        return(new HttpRequest(HttpRequest.POST_REQUEST, url, nameValuePairs, null, null));
    }

    /**
     * Constructs a new HttpRequest instance representing a PUT method request to the given url, with the given content
     * and additional headers.
     *
     * @param url The url of the request.
     * @param content The content for the request.
     * @param additionalHeaders Any additional headers to use.
     * @return The created request instance.
     */
    public static HttpRequest makePUT(String url, String content, Map<String,String> additionalHeaders) {
        // nameValuePairs is always null here, so a PUT starts with an empty pair map. Pairs can
        // still be added later.
        return(new HttpRequest(HttpRequest.PUT_REQUEST, url, null, content, additionalHeaders));
    }

    /**
     * Constructs a new HttpRequest instance representing a PUT method request to the given url with the given content.
     *
     * @param url The url of the request.
     * @param content The content for the request.
     * @return The created request instance.
     */
    public static HttpRequest makePUT(String url, String content) {
        return(new HttpRequest(HttpRequest.PUT_REQUEST, url, null, content, null));
    }

    /**
     * Constructs a new HttpRequest instance representing a DELETE method request to the given url, with any additional
     * headers.
     *
     * @param url The url of the request.
     * @param additionalHeaders Any additional headers to use.
     * @return The created request instance.
     */
	public static HttpRequest makeDELETE(String url, Map<String, String> additionalHeaders) {
        return(new HttpRequest(HttpRequest.DELETE_REQUEST, url, null, null, additionalHeaders));
	}

    /**
     * Constructs a new HttpRequest instance representing a DELETE request to the given url.
     *
     * @param url The url of the request.
     * @return The created request instance.
     */
    public static HttpRequest makeDELETE(String url) {
        return(new HttpRequest(HttpRequest.DELETE_REQUEST, url, null, null, null));
	}

    /**
     * Constructs a new HttpRequest instance representing a HEAD request to the given url with any additional headers
     * present in the map.
     *
     * @param url The url of the request.
     * @param additionalHeaders Any additional headers to use for this request.
     * @return The created request instance.
     */
    public static HttpRequest makeHEAD(String url, Map<String,String> additionalHeaders) {
        return(new HttpRequest(HttpRequest.HEAD_REQUEST, url, null, null, additionalHeaders));
	}

    /**
     * Constructs a new HttpRequest instance representing a HEAD request to the given url.
     *
     * @param url The url of the request.
     * @return The created request instance.
     */
    public static HttpRequest makeHEAD(String url) {
        return(new HttpRequest(HttpRequest.HEAD_REQUEST, url, null, null, null));
	}

    final File getFile() {
        return (file);
    }

    /**
     * Gets the additional headers for this request.
     *
     * @return Any additional headers defined for this request.
     */
    public Map<String, String> getAdditionalHeaders() { return(additionalHeaders);}

    /**
     * Gets the content of this request.
     *
     * @return The content of this request.
     */
    public String getContent() { return(content);}

    /**
     * Gets the method used for this request.
     *
     * @return The method used in this request.
     */
    public short getMethod() { return(method);}

    /**
     * Gets the url of this request.
     */
    public String getUrl() { return(url);}

    /**
     * Sets a name value pair. If a name value pair was already stored with the given name, the old
     * value associated with name is replaced by the given value.
     *
     * @param name The name to be associated with this pair.
     * @param value The value to be associated with this pair.
     */
    public void setNameValuePair(String name, String value) {

        // Remove must run before add; in the other order the new value would be removed too.
        // Afterwards the name has the single given value.
        removeNameValuePairs(name);
        addNameValuePair(name, value);
    }

    /**
     * Adds a name value pair. If a name value pair exists with the given name, this new pair is added along
     * with any pair previously stored with this name.
     *
     * @param name The name to be associated with this pair.
     * @param value The value to be associated with this pair.
     */
    public void addNameValuePair(String name, String value) { nameValuePairs.put(name, value);}

    /**
     * Removes and name and associated value pairs with the given name. All values associated with the given name
     * will be removed.
     *
     * @param name The name associated with the name value pairs to be removed.
     */
    public void removeNameValuePairs(String name) {

        // Removes every value stored under the name, not just the first.
        nameValuePairs.removeAllIgnoreCase(name);
    }

    /**
     * Gets a multimap representing the name value pairs for this request.
     *
     * @return A multimap representing the the name value pairs for this request.
     */
    public MultiMap<String,String> getNameValuePairs() { return(nameValuePairs);}

    /**
     * Gets the encoding type of this request: 10 multipart, 11 url-encoded.
     *
     * @return The encoding type of this request.
     */
    public short getEnctype() { return(enctype);}

    /**
     * Gets a multimap representing the name file pairs for this request.
     *
     * @return A multimap representing the name file pairs for this request.
     */
    public MultiMap<String,File> getNameFilePairs() { return(nameFilePairs);}

    /**
     * Gets a string representation of the given HTTP method.
     *
     * @param method The method for which a string is to be returned.
     * @return The string representation.
     */
    public static String methodToString(short method) {

        switch (method) {
            case POST_REQUEST:
                return("POST");
            case GET_REQUEST:
                return("GET");
            case HEAD_REQUEST:
                return("HEAD");
            case PUT_REQUEST:
                return("PUT");
            case DELETE_REQUEST:
                return("DELETE");
            default:
                return("" + method);
        }
    }

    /**
     * Gets the fully qualified url that will be used to make this request, built from the url and the name value
     * pairs of this request.
     *
     * @return The fully qualified url for this request.
     */
    public String asUrl () {

        String url = getUrl();
        int questionMarkLoc;
        if ((questionMarkLoc = url.indexOf('?')) == -1) {
            int pos;
            if ((pos = url.indexOf('#')) != -1) {
                String ref = url.substring(pos);
                String filePath = url.substring(0, pos);
                return(filePath + "?" + getNameValuePairs().toString("=", "&", false, "") + ref);
            }
            else {
                return(url + "?" + getNameValuePairs().toString("=", "&", false, ""));
            }
        }
        else {
            // The url's own query is kept and the pairs follow it; a fragment stays at the end.
            int pos;
            if ((pos = url.indexOf('#')) != -1) {
                String ref = url.substring(pos);
                String path = url.substring(0, pos);
                return(path + "&" + getNameValuePairs().toString("=", "&", false, "") + ref);
            }
            else {
                return(url + "&" + getNameValuePairs().toString("=", "&", false, ""));
            }
        }
    }

    /**
     * Gets a string containing the attributes of this request.
	 * @return The attributes of this request.
     */
    public String toString () {

        // The full url is rebuilt from the pairs on every call, so it reflects any changes made
        // since construction.
        String methodStr = methodToString(method);
        String contentStr;
        if (content == null) {
            contentStr = "";
       }
        else {
            contentStr = "\ncontent: "  + content;
        }

        return(
                 "method: " + methodStr + "\n" +
                 "base url: " + url + "\n" +
                 "full url: " + asUrl() +
                 contentStr + "\n" +
                 "additional headers: " + headersToString(additionalHeaders) +
                 ""
                 );
    }

    /**
     * Writes one line per header, "  name: value", indented two spaces. A null value prints as
     * "null", and an empty map gives "".
     */
    private static String headersToString(Map map) {

        StringBuilder ret = new StringBuilder();
        // Copying the keys keeps the map's iteration order. The default LinkedHashMap therefore
        // prints headers in the order they were added.
        Vector keys = new Vector(map.keySet());
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.get(i);
            String keyStr = key.toString();
            Object valueObj;
            String valueStr;
            if ((valueObj = map.get(keyStr)) == null) {
                valueStr = "null";
            }
            else {
                valueStr = valueObj.toString();
            }
            ret.append("  " + keyStr + ": " + valueStr + "\n");
        }
        return(ret.toString());

    }
}
