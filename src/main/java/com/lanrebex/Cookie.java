/*
 * Parses one cookie header into a cookie record and works out whether it has expired. The
 * constructor first takes path and domain from the source URL. It then splits the name=value pair
 * before the first semicolon and passes each later field to applyAttribute, where explicit Path or
 * Domain values overwrite the URL-derived ones. isExpired later reads the stored expires string by
 * trying four date layouts in turn.
 */
package com.lanrebex;

import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class Cookie implements Serializable {

    private String name, value;
    private String expires, path, domain;
    private boolean secure;
    private boolean httpOnly;

    /**
     * The US locale keeps day and month names English whatever the JVM default is; the four
     * layouts differ only in dash or space separators and in month name or month number.
     */
    private static final SimpleDateFormat expiresFormatDashMonthName = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
    private static final SimpleDateFormat expiresFormatSpacedMonthName = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    private static final SimpleDateFormat expiresFormatDashMonthNumber = new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm:ss z", Locale.US);
    private static final SimpleDateFormat expiresFormatSpacedMonthNumber = new SimpleDateFormat("EEE, dd MM yyyy HH:mm:ss z", Locale.US);

    /**
     * Throws if sourceUrl is not a valid URL or the first field lacks '='. Example: header "id=42;
     * Path=/app; Secure" from a URL whose path is /x/y gives name id, value 42, path /app
     * (replacing /x/y), the URL's host as domain, and secure true.
     */
    public Cookie(String sourceUrl, String cookieHeader) throws Exception {
        String nameValueStr = null;
        URL url;
        try {
            url = new URL(sourceUrl);
        } catch (Exception e) {
            throw new Exception("Cookie.Cookie; invalid sourceUrl; sourceUrl: "+sourceUrl);
        }
        this.path = url.getPath();
        this.domain = url.getHost();
        // Only the first ';' ends the name-value field; everything after it is treated as
        // attributes.
        if (cookieHeader.indexOf(';') == -1){
            nameValueStr = cookieHeader;
        } else {
            nameValueStr = cookieHeader.substring(0, cookieHeader.indexOf(';'));
        }
        try {
            name = nameValueStr.substring(0, nameValueStr.indexOf('=')).trim();
            // The split is at the first '=', so "k=a=b" gives name k and value a=b. With no '=' at
            // all, indexOf returns -1 and substring throws, which is reported as a corrupt field.
            value = nameValueStr.substring(nameValueStr.indexOf('=') + 1).trim();
        } catch (Exception e){
            throw new Exception("Cookie.Cookie; corrupt name-value field; nameValueStr: "+nameValueStr);
        }
        // With no attributes, path and domain keep the URL values, expires stays null and both
        // flags stay false.
        if (cookieHeader.indexOf(';') == -1){
            return;
        } // only has name-value field

        String remainingStr = cookieHeader.substring(cookieHeader.indexOf(';')+1);
        StringTokenizer tokenizedFields = new StringTokenizer(remainingStr, ";");
        String currentField;
        while (tokenizedFields.hasMoreElements()) {
            currentField = tokenizedFields.nextToken().trim();
            // Flags are handled before the '=' split because they normally carry no value; the
            // match ignores case.
            if (currentField.equalsIgnoreCase("secure") || currentField.equalsIgnoreCase("httpOnly")){
                applyAttribute(currentField, null);
                continue;
            }
            try {
                // Any other attribute without '=' fails here, and that aborts the whole cookie.
                applyAttribute(currentField.substring(0, currentField.indexOf('=')).trim(),
                        currentField.substring(currentField.indexOf('=') + 1).trim());
            } catch (Exception e) {
                throw new Exception("Cookie.Cookie; failed to parse field; currentField; "+currentField);
            }
        }
    }

    /**
     * A null expires date counts as not expired; a date that none of the layouts can parse counts
     * as expired.
     */
    public boolean isExpired(){
        try {
            return isDateInPast(expires);
        }
        catch (ParseException e){
            return true;
        }
    }

    /**
     * Each layout is tried in order, and the next one is used only on ParseException; a failure of
     * the last layout propagates to isExpired. The result is true only when the current time is
     * strictly after the parsed date.
     */
    private static boolean isDateInPast(String date) throws ParseException{
        if (date == null){
            return false;
        }
        Date currentDate = new Date();
        try {
            if (currentDate.compareTo(expiresFormatDashMonthName.parse(date)) > 0) {
                return true;
            }
            return false;
        } catch (ParseException e1){
            try {
                if (currentDate.compareTo(expiresFormatSpacedMonthName.parse(date)) > 0){
                    return true;
                }
                return false;
            } catch (ParseException e2){
                try {
                    if (currentDate.compareTo(expiresFormatDashMonthNumber.parse(date)) > 0){
                        return true;
                    }
                    return false;
                } catch (ParseException e3){
                    if (currentDate.compareTo(expiresFormatSpacedMonthNumber.parse(date)) > 0){
                        return true;
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Names match case-insensitively, and a later attribute overwrites an earlier one. Any other
     * attribute, such as Max-Age or SameSite, and a flag with a non-empty value, such as
     * "Secure=yes", are ignored.
     */
    private void applyAttribute(String attributeName, String attributeValue) throws Exception {
        if (attributeName.equalsIgnoreCase("expires")) {
            this.expires = attributeValue;
            return;
        }
        if (attributeName.equalsIgnoreCase("path")) {
            path = attributeValue;
            return;
        }
        if (attributeName.equalsIgnoreCase("domain")) {
            domain = attributeValue;
            return;
        }
        if (attributeName.equalsIgnoreCase("secure") && (attributeValue == null || attributeValue.equals(""))) {
            this.secure = true;
            return;
        }
        if (attributeName.equalsIgnoreCase("httpOnly") && (attributeValue == null || attributeValue.equals(""))) {
            this.httpOnly = true;
            return;
        }
    }

    public void setName(String name){
        this.name = name;
    }

    public void setValue(String value){
        this.value = value;
    }

    public void setExpires(String expires){
        this.expires = expires;
    }

    public void setPath(String path){
        this.path = path;
    }

    public void setDomain(String domain){
        this.domain = domain;
    }

    public void setSecure(boolean secure){
        this.secure = secure;
    }

    public void setHttpOnly(boolean httpOnly){
        this.httpOnly = httpOnly;
    }

    public String getName(){
        return name;
    }

    public String getValue(){
        return value;
    }

    public String getExpires(){
        return expires;
    }

    public String getPath(){
        return path;
    }

    public String getDomain(){
        return domain;
    }

    public boolean getSecure(){
        return secure;
    }

    public boolean getHttpOnly(){
        return httpOnly;
    }

    /**
     * Joins the two parts with '=', so name id and value 42 give id=42; null parts print as the
     * word null.
     */
    public String getNameValuePair(){
        return name + "=" + value;
    }

    public String toString() {
        return "name: " + name + "\n" + "value: " + value + "\n" + "expires: " + expires + "\n" + "path: " + path + "\n"
                + "domain: " + domain + "\n" + "secure: " + secure + "\n" + "httpOnly: " + httpOnly + "\n";
    }
}
