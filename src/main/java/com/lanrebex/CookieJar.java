/*
 * Stores cookies grouped by lower-cased domain in a MultiMap. Adding a cookie first drops any
 * cookie for that domain with the same name and path. The whole map is persisted by Java object
 * serialization, by default to cookies.obj under the user agent's output path.
 */
package com.lanrebex;

import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CookieJar {

    private MultiMap<String, Cookie> cookies;
    private UserAgent userAgent;

    CookieJar(UserAgent userAgent) {
        this.userAgent = userAgent;
        cookies = new MultiMap<String, Cookie>();
    }

    /**
     * Keys are lower-cased, so Example.COM and example.com reach the same entry.
     */
    public List<Cookie> remove(String domain) {
        return cookies.remove(domain.toLowerCase());
    }

    public List<Cookie> get(String domain) {
        return cookies.get(domain.toLowerCase());
    }

    /**
     * Name and path are compared case-sensitively; the new cookie is then stored under its
     * lower-cased domain.
     */
    public void addCookie(Cookie cookie) { // automatically removes same-name/path cookie
        String domain = cookie.getDomain().toLowerCase();
        List<Cookie> l;
        if ((l = get(domain)) != null) {
            for (int i = 0; i < l.size(); i++) {
                Cookie current = l.get(i);
                if (current.getName().equals(cookie.getName()) && current.getPath().equals(cookie.getPath())) {
                    l.remove(i); // removing previous name-value cookie
                }
            }
        }
        cookies.put(domain, cookie);
    }

    public boolean removeCookie(Cookie cookie) {
        List<Cookie> l = get(cookie.getDomain().toLowerCase());
        // Returns false when the domain has no list or the cookie is not in it.
        return l != null && l.remove(cookie);
    }

    public List<Cookie> getCookies() {
        return cookies.values();
    }

    public String toString() {
        return cookies.toString();
    }

    public void empty() {
        cookies.clear();
    }

    public void loadCookies() throws IOException, ClassNotFoundException {
        // Reads userAgent.settings, so these no-argument forms need the jar to have been built
        // with a non-null UserAgent.
        loadCookies(new File(userAgent.settings.outputPath+"/cookies.obj"));
    }

    public void loadCookies(File file) throws IOException, ClassNotFoundException {
        // Loading replaces every current cookie once the file is read. The file must hold a
        // serialized MultiMap<String, Cookie>.
        MultiMap<String, Cookie> loaded = (MultiMap<String, Cookie>)IOUtil.readObj(file);
        empty();
        cookies = loaded;
    }

    public void saveCookies(File file) throws IOException {
        IOUtil.writeObj(file, cookies);
    }

    public void saveCookies() throws IOException {
        saveCookies(new File(userAgent.settings.outputPath+"/cookies.obj"));
    }

}
