/*
 * Holds the settings a user agent reads, as mutable fields whose defaults are set when an instance
 * is built. The constructor fills defaultRequestHeaders with five headers in a fixed order.
 * toString prints every public setting, one per line, followed by those headers.
 */
package com.lanrebex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
* A class that contains configuration settings for a UserAgent.
* */

public class UserAgentSettings {

    public boolean enableDefaultDTD = true;
    public String charset = "UTF-8";
    public boolean executeNoscript = false;
    public boolean autoRedirect = true;
    /**
     * Turn off to accept invalid SSL certificates.
     */
    public boolean checkSSLCerts = true;
    public boolean parseForms = true;
    public boolean parseMetaTags = true;
    /**
     * This flag, along with lenientAttributes, lenientNesting, ignoreTagCase and
     * autoCloseElements, is package-private: it can be set only inside com.lanrebex and is left
     * out of toString.
     */
    boolean lenientEntities = false;
    boolean lenientAttributes = false;
    boolean lenientNesting = false;
    public boolean showWarnings = false;
    public boolean showHeaders = false;
    boolean ignoreTagCase = true;
    boolean autoCloseElements = true;
    public boolean autoFixForms = false;
    public boolean autoSaveAsHTML = false;
    public boolean autoSaveAsXML = false;
    /**
     * Read from the user.dir system property once, when the settings object is built, so later
     * changes to that property do not affect it.
     */
    public String outputPath = System.getProperty("user.dir");
    public int maxRedirects = 5;
    /**
     * A LinkedHashMap keeps the headers in insertion order when toString prints them. The five
     * defaults use lower-case names, and because the map is public, callers can add or replace
     * entries.
     */
    public Map defaultRequestHeaders = new LinkedHashMap();

    /**
     * Package-private, so instances can only be created inside com.lanrebex.
     */
    UserAgentSettings() {
        defaultRequestHeaders.put("accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*");
        defaultRequestHeaders.put("accept-language", "en-us");
        defaultRequestHeaders.put("accept-encoding", "gzip");
        defaultRequestHeaders.put("connection", "Keep-Alive");
        defaultRequestHeaders.put("user-agent", "Lanrebex/0.9.x");
    }

    /**
     * Settings appear one per line in a fixed order, with the header list last.
     */
    public String toString() {

        return(
               "charset: " + charset + "\n" +
               "outputPath: " + outputPath + "\n" +
               "enableDefaultDTD: " + enableDefaultDTD + "\n" +
               "autoRedirect: " + autoRedirect + "\n" +
               "maxRedirects: " + maxRedirects + "\n" +
               "checkSSLCerts: " + checkSSLCerts + "\n" +
               "parseForms: " + parseForms + "\n" +
               "parseMetaTags: " + parseMetaTags + "\n" +
               "executeNoscript: " + executeNoscript + "\n" +
               "showWarnings: " + showWarnings + "\n" +
               "showHeaders: " + showHeaders + "\n" +
               "autoFixForms: " + autoFixForms + "\n" +
               "autoSaveAsHTML: " + autoSaveAsHTML + "\n" +
               "autoSaveAsXML: " + autoSaveAsXML + "\n" +
               "defaultRequestHeaders:\n" + headersToString(defaultRequestHeaders)

        );
    }

    /**
     * Copies the key set into a Vector and looks up each value by the key's string form; a null
     * value prints as null. Each entry becomes two spaces, the key, a colon, the value and a
     * newline, for example connection: Keep-Alive, and an empty map gives an empty string.
     */
    private static String headersToString(Map map) {

        StringBuilder ret = new StringBuilder();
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
