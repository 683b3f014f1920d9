/*
 * JSP tag handler that writes the page's startup scripts and then the skin. doStartTag calls init,
 * marks the request so that a second such tag in the same request fails, and then either delegates
 * to outputModules or writes the isomorphicDir setting plus one core system script. It finally
 * passes the skin and skinDir attributes to LoadSkinTag.outputSkin. Any failure is logged and
 * rethrown as a JspException carrying the stack trace text.
 */
package com.belvenix.taglib;

import com.belvenix.util.DataTools;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * This tag loads the core Isomorphic system scripts and the skin. Exactly one
 * loadISC tag may appear on a page.
 */
public class LoadISCTag extends LoadModulesTag {

    public int doStartTag() throws JspException {
        init();
        try {
            Writer out = pageContext.getOut();
            String isomorphicURI = getIsomorphicURI();

            // Avoid multiple loadISC tags on page.
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            // The attribute lasts for the whole request, so a jsp include that pulls in a second
            // tag fails here instead of writing the scripts twice.
            if (request.getAttribute("isc_loadISCTag") != null) {
                throw new Exception("Multiple loadISC tags on page - not allowed (check your jsp includes).");
            }
            request.setAttribute("isc_loadISCTag", new Object());

            if (!useSimpleNames)
                out.write("<SCRIPT>window.isc_useSimpleNames = false;</SCRIPT>\n");

            if (config.getBoolean("loadISC.useModules", false)) {
                // just load the iscModules files
                outputModules(pageContext, true);
            } else {
                out.write("<SCRIPT>window.isomorphicDir='"+isomorphicURI+"';</SCRIPT>\n");
                // The suffix gets one leading underscore: "min" and "_min" both give
                // Isomorphic_SmartClient_min.js, and null adds nothing.
                out.write("<SCRIPT SRC=\""+addVersion(
                              isomorphicURI+"system/Isomorphic_SmartClient"+
                              (suffix != null ? (suffix.startsWith("_") ? suffix : "_"+suffix) : "")+".js"));
                out.write("\"></SCRIPT>\n");
            }

            LoadSkinTag.outputSkin(out, skin, skinDir, this);

        } catch (Throwable e) {
            log.error("Exception while attempting to process a loadISC tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }

        return SKIP_BODY; // the tag does not have a body
    }

    // skin

    public String skin = null;
    public void setSkin(String skin) { this.skin = skin; }
    public String getSkin() { return skin; }

    // skinDir

    public String skinDir = null;
    public void setSkinDir(String skinDir) { this.skinDir = skinDir; }
    public String getSkinDir() { return skinDir; }

    // useSimpleNames

    public Boolean useSimpleNames = new Boolean(true);
    /**
     * Boolean.valueOf yields false for any value but "true" (case ignored), including null.
     */
    public void setUseSimpleNames(String useSimpleNames) { this.useSimpleNames = Boolean.valueOf(useSimpleNames); }
    public String getUseSimpleNames() { return useSimpleNames.toString(); }

}
