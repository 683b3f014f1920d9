/*
 * instance finds the context stored on the request under ATTRIBUTE, or builds and stores one on
 * first use. Its three overloads all end in the ServletContext form. A new context wraps the
 * request, records its URI and takes any existing session. Later calls only fill in a response or
 * servlet context that is still missing, except that a non-null servlet context always replaces
 * the stored one. out() picks the body writer lazily.
 */
package com.belvenix.servlet;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The state of one HTTP request as the framework uses it. There is one per request, kept as a
 * request attribute, so the filter, the servlets and the RPCManager all share it.
 */
public class RequestContext {

    /**
     * The request attribute key that lets every later instance call find the same context.
     */
    static final String ATTRIBUTE = "_isc_requestContext";

    public ISCHttpServletRequest request;
    /** The request URI as the client sent it, context path included, query excluded. */
    public String requestPath;
    public HttpServletResponse response;
    public ServletContext servletContext;
    public HttpSession session;

    private Writer out;

    /**
     * A null servlet, or one whose config is not yet set, passes a null servlet context, and the
     * fallback in the main overload then applies.
     */
    public static RequestContext instance(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
        ServletContext servletContext = null;
        if (servlet != null && servlet.getServletConfig() != null) servletContext = servlet.getServletConfig().getServletContext();
        return instance(servletContext, request, response);
    }

    public static RequestContext instance(HttpServletRequest request, HttpServletResponse response) {
        return instance((ServletContext)null, request, response);
    }

    public static RequestContext instance(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
        // The first call builds the context. Later calls on the same request get that same object
        // back, even when they pass a different request wrapper or response.
        RequestContext context = (RequestContext)request.getAttribute(ATTRIBUTE);
        if (context == null) {
            context = new RequestContext();
            // A request that is already an ISCHttpServletRequest is used as is, so it is never
            // wrapped twice.
            context.request = request instanceof ISCHttpServletRequest ? (ISCHttpServletRequest)request : new ISCHttpServletRequest(request);
            context.requestPath = request.getRequestURI();
            // getSession(false) does not create a session, so this is null when the request has
            // none.
            context.session = request.getSession(false);
            request.setAttribute(ATTRIBUTE, context);
        }
        // Only the first non-null response is kept, and responses from later calls are ignored.
        if (context.response == null) context.response = response;
        if (servletContext != null) context.servletContext = servletContext;
        // Without a servlet context from the caller or an earlier call, the request's own is used.
        if (context.servletContext == null) context.servletContext = request.getServletContext();
        return context;
    }

    /** The writer for the response body: the one given to setOut, else the response's writer. */
    public Writer out() throws IOException {
        // getWriter is only called on first use, so code that never writes text leaves the
        // response free to use getOutputStream instead.
        if (out == null) out = response.getWriter();
        return out;
    }

    /**
     * Replaces the writer for later out() calls, and null makes the next out() fall back to the
     * response's writer.
     */
    public void setOut(Writer out) {
        this.out = out;
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    public void setLocale(Locale locale) {
        response.setLocale(locale);
    }

    public void setNoCacheHeaders() {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // An Expires date of 0 is the epoch, a time in the past, so caches treat the response as
        // already expired.
        response.setDateHeader("Expires", 0);
    }

    /** Flushes what was written through out(); a no-op when nothing was. */
    public void completeResponse() throws IOException {
        if (out != null) out.flush();
    }

    /**
     * Gives "HTTP Cookies:" followed by one "name: value" line per cookie, or just the heading
     * when there are none.
     */
    public String getCookiesAsString() {
        StringBuilder s = new StringBuilder("HTTP Cookies:");
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) s.append("\n").append(cookies[i].getName()).append(": ").append(cookies[i].getValue());
        }
        return s.toString();
    }

    public String getHeadersAsString() {
        StringBuilder s = new StringBuilder("HTTP Headers:");
        // getHeaderNames may return null when the container refuses header access, and then only
        // the heading is returned.
        for (Enumeration names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
            String name = (String)names.nextElement();
            for (Enumeration values = request.getHeaders(name); values.hasMoreElements();) {
                s.append("\n").append(name).append(": ").append(values.nextElement());
            }
        }
        return s.toString();
    }

    public String getParamsAsString() {
        StringBuilder s = new StringBuilder();
        // Each value of a repeated parameter gets its own "name: value" line. There is no heading,
        // and non-empty output starts with a newline.
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String name = (String)names.nextElement();
            String[] values = request.getParameterValues(name);
            for (int i = 0; i < values.length; i++) s.append("\n").append(name).append(": ").append(values[i]);
        }
        return s.toString();
    }
}
