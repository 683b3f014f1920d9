package com.belvenix.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.collections.map.LRUMap;

import com.belvenix.log.Logger;
import com.belvenix.util.RegexRule;

/**
 * Base of filters driven by regex rules on the request path, one <code>action:#regex#</code> rule
 * a line, given by the init param <code>rules</code> or in a webapp file named by
 * <code>rulesFile</code>; the subclass matches them in doFilter. Every init param is applied
 * through the filter's <code>set&lt;Name&gt;(String)</code> setter.
 */
public abstract class URIRegexFilter implements Filter {

    private static Logger log = new Logger(URIRegexFilter.class.getName());

    protected ServletContext servletContext;
    /** The configured rules in order, or null when none are configured. */
    protected List rules;
    protected RegexRule defaultRule;
    /** When on, the rule found for a path is remembered in uriCache. */
    protected boolean useURICache = true;
    protected Map uriCache = Collections.synchronizedMap(new LRUMap(1000));

    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        for (Enumeration e = filterConfig.getInitParameterNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            String value = filterConfig.getInitParameter(name);
            if (name.length() == 0) continue;
            Method setter;
            try {
                setter = getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
            } catch (NoSuchMethodException nsme) {
                log.warn("Filter " + filterConfig.getFilterName() + ": ignoring init param '" + name + "', no such setting");
                continue;
            }
            try {
                setter.invoke(this, value);
            } catch (InvocationTargetException ite) {
                log.error("Filter " + filterConfig.getFilterName() + ": can't apply init param '" + name + "'", ite.getTargetException());
                throw new ServletException("can't apply init param '" + name + "': " + ite.getTargetException(), ite.getTargetException());
            } catch (IllegalAccessException iae) {
                throw new ServletException(iae);
            }
        }
    }

    /** Rules given inline, one a line. */
    public void setRules(String value) throws IOException {
        addRules(new StringReader(value), "init param rules");
    }

    /** Rules read from a file in the webapp, e.g. /WEB-INF/auth.rules. */
    public void setRulesFile(String path) throws IOException {
        InputStream in = servletContext.getResourceAsStream(path);
        if (in == null) throw new IOException("rules file not found in the webapp: " + path);
        try {
            addRules(new InputStreamReader(in, StandardCharsets.UTF_8), "rules file " + path);
        } finally {
            in.close();
        }
    }

    public void setUseURICache(String value) {
        useURICache = Boolean.valueOf(value).booleanValue();
    }

    /** The default rule: the given action for every path. */
    public void setDefaultAction(String action) {
        try {
            defaultRule = new RegexRule(action + ":#.*#", "default action");
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid default action: " + action, e);
        }
    }

    // blank lines and lines starting with # or // are skipped; a rule that does not compile is logged and skipped
    private void addRules(Reader reader, String source) throws IOException {
        if (rules == null) rules = new ArrayList();
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNum = 0;
        while ((line = in.readLine()) != null) {
            lineNum++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith("//")) continue;
            try {
                rules.add(new RegexRule(line, source + " line " + lineNum));
            } catch (Exception e) {
                log.warn("Skipping invalid rule at " + source + " line " + lineNum + ": " + line + " - " + e.getMessage());
            }
        }
        uriCache.clear();
    }

    public void destroy() {
        uriCache.clear();
    }
}
