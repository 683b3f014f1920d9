package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Writes script tags for the client runtime modules found under the isomorphic URI.
 */
public class LoadModulesTag extends TagSupport {

    /**
     * Shared by every instance of the tag and set only by init(); getIsomorphicURI() and
     * addVersion() read it, so init() must run before either of them.
     */
    public static Config config;
    public static Logger log = new Logger(LoadModulesTag.class.getName());

    private static final String DEFAULT_MODULES = "Core,Foundation,Containers,Grids,Forms,DataBinding";
    private static final String MODULES_DIR = "system/modules/";

    /**
     * Reads the global config (which the webapp's init has loaded).
     */
    public void init() throws JspException {
        config = Config.getGlobal();
        if (config == null) throw new JspException("The framework configuration could not be loaded.");
    }

    /**
     * The context path joined with isomorphicPathRootRelative, ending with a slash.
     */
    public String getIsomorphicURI() {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String uri = request.getContextPath() + "/" + config.getString("isomorphicPathRootRelative", "isomorphic");
        // The URI must end with a slash because callers append "system/modules/" or "skins/" to
        // it. For example, context "/app" with the default root gives "/app/isomorphic/".
        return uri.endsWith("/") ? uri : uri + "/";
    }

    /**
     * Appends the server's version number as a query parameter, so browsers reload the files
     * after an upgrade.
     */
    public String addVersion(String url) {
        String version = config.getString("iscVersionNumber", null);
        if (version == null) return url;
        // Uses '&' when the URL already has a query. For example, "a.js?x=1" becomes
        // "a.js?x=1&isc_version=" plus the version.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "isc_version=" + version;
    }

    /**
     * Writes one script tag per module, preceded by window.isomorphicDir when asked.
     */
    public void outputModules(PageContext pageContext, boolean writeIsomorphicDir) throws Exception {
        Writer out = pageContext.getOut();
        String isomorphicURI = getIsomorphicURI();
        if (writeIsomorphicDir) {
            out.write("<SCRIPT>window.isomorphicDir='" + isomorphicURI + "';</SCRIPT>\n");
        }
        // With no modules attribute the default list is used. Names are trimmed, and empty entries
        // from ",," or a trailing comma are skipped.
        String[] names = (modules != null ? modules : DEFAULT_MODULES).split(",");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.length() == 0) continue;
            // The suffix gets a leading underscore only when it lacks one, so "debug" and "_debug"
            // both give ".../system/modules/ISC_Core_debug.js".
            out.write("<SCRIPT SRC=\"" + addVersion(isomorphicURI + MODULES_DIR + "ISC_" + name +
                    (suffix != null ? (suffix.startsWith("_") ? suffix : "_" + suffix) : "") + ".js"));
            out.write("\"></SCRIPT>\n");
        }
    }

    // modules: comma separated module names

    public String modules = null;
    public void setModules(String modules) { this.modules = modules; }

    // suffix: added to each file name, e.g. "debug"

    public String suffix = null;
    public void setSuffix(String suffix) { this.suffix = suffix; }

}
