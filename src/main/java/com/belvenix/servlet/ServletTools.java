package com.belvenix.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.belvenix.log.Logger;

public class ServletTools {

    private static Logger log = new Logger(ServletTools.class.getName());

    /**
     * Parses a query string into a Map of name to (first) value, URL-decoded as UTF-8.
     * A null or empty query gives an empty Map.
     */
    public static Map parseQueryString(String query) {
        Map params = new HashMap();
        if (query == null) return params;
        // A leading ? is allowed, so ?a=1 parses like a=1.
        if (query.startsWith("?")) query = query.substring(1);
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0) continue;
            int eq = pairs[i].indexOf('=');
            // A pair without = gets an empty value: a&b=2 gives a to "" and b to 2.
            String name = decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
            String value = eq < 0 ? "" : decode(pairs[i].substring(eq + 1));
            // A repeated name keeps its first value.
            if (!params.containsKey(name)) params.put(name, value);
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Unreachable: every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /** A filter's init params as a Map of name to value. */
    public static Map servletOrFilterParametersToMap(FilterConfig filterConfig) {
        Map params = new HashMap();
        for (Enumeration e = filterConfig.getInitParameterNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            params.put(name, filterConfig.getInitParameter(name));
        }
        return params;
    }

    /**
     * The request path within the webapp (without the context path and query), decoded, with
     * empty, "." and ".." segments resolved: /foo/../bar gives /bar.
     */
    public static String getCanonicalRequestURI(HttpServletRequest request) {
        String path = request.getServletPath();
        if (request.getPathInfo() != null) path += request.getPathInfo();
        String[] segments = path.split("/");
        String[] kept = new String[segments.length];
        int n = 0;
        for (int i = 0; i < segments.length; i++) {
            // Empty segments from leading or doubled slashes are dropped, and so is ".".
            if (segments[i].length() == 0 || segments[i].equals(".")) continue;
            if (segments[i].equals("..")) {
                // ".." above the root is ignored: /../a gives /a.
                if (n > 0) n--;
                continue;
            }
            kept[n++] = segments[i];
        }
        StringBuilder canonical = new StringBuilder();
        for (int i = 0; i < n; i++) canonical.append('/').append(kept[i]);
        // A trailing slash is kept, so /a/b/ stays /a/b/; an empty path gives /.
        if (canonical.length() == 0 || path.endsWith("/")) canonical.append('/');
        return canonical.toString();
    }

    /** Prefixes a webapp-relative path ("/x") with the context path; other values are returned as is. */
    public static String adjustForContextPath(String path, HttpServletRequest request) {
        // A value starting with // is protocol-relative, not a webapp path, so it is left alone.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) return path;
        String contextPath = request.getContextPath();
        if (contextPath == null || contextPath.length() == 0) return path;
        return contextPath + path;
    }

    public static String getCookieValue(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals(name)) {
                try {
                    return URLDecoder.decode(cookies[i].getValue(), "UTF-8");
                } catch (Exception e) {
                    // A value that won't decode is returned as sent.
                    return cookies[i].getValue();
                }
            }
        }
        return null;
    }

    /** Sets a session cookie; the value is URL-encoded, the path is webapp-relative. */
    public static void setCookie(RequestContext context, String name, String value, String path) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Cookie cookie = new Cookie(name, value);
        if (path != null) cookie.setPath(adjustForContextPath(path, context.request));
        context.response.addCookie(cookie);
    }

    /** Tells the browser to drop a cookie set with the same path (and domain). */
    public static void clearCookie(String name, RequestContext context, String path, String domain) {
        Cookie cookie = new Cookie(name, "");
        if (path != null) cookie.setPath(adjustForContextPath(path, context.request));
        if (domain != null) cookie.setDomain(domain);
        // Max-age 0 makes the browser drop the cookie at once.
        cookie.setMaxAge(0);
        context.response.addCookie(cookie);
    }

    /** The MIME type the servlet context maps to the extension of the requested path, or null. */
    public static String mimeTypeForContext(RequestContext context) {
        if (context.servletContext == null || context.requestPath == null) return null;
        return context.servletContext.getMimeType(context.requestPath);
    }

    public static void sendHTMLStart(Writer out) throws IOException {
        out.write("<HTML><BODY>\n");
    }

    public static void sendHTMLEnd(Writer out) throws IOException {
        out.write("\n</BODY></HTML>");
    }

    /** Answers 500 for an error no one else handled; when the response is already committed, only logs. */
    public static void handleServletError(HttpServletResponse response, String message, Throwable t) {
        log.error("Servlet error:" + message, t);
        // Once committed, the status can't change and reset would throw.
        if (response == null || response.isCommitted()) return;
        try {
            // reset drops buffered output, so the error page is not mixed with partial output.
            response.reset();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server error:" + message);
        } catch (Exception e) {
            log.warn("Could not send the error response", e);
        }
    }
}
