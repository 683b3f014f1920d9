/*
 * Requests sample JSP pages from an embedded web server and checks the HTML that the loadISC tag
 * writes. The expected order is the isomorphicDir script, then the framework script tags carrying
 * an isc_version query, then the skin loader. Request parameters change the file suffix, skin
 * directory, skin name and simple-names flag. A global config flag switches output to one script
 * per module, and a page holding two tags must fail with status 500.
 */
package com.belvenix.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebappServer;
import com.belvenix.WebappServer.Response;
import com.belvenix.base.Config;

import org.junit.Test;

/** The sample pages loadISC.jsp and loadISCTwice.jsp, compiled and served by Jetty's JSP support. */
public class LoadISCTagTest {

    @Test
    public void pageHasIsomorphicDirCoreScriptAndSkin() throws Exception {
        Response r = WebappServer.get("/loadISC.jsp");
        assertEquals(200, r.status);
        String html = r.body;
        int dir = html.indexOf("<SCRIPT>window.isomorphicDir='/isomorphic/';</SCRIPT>");
        // The search for the closing part starts at the first system script tag, so the index
        // found belongs to that tag's end.
        int core = html.indexOf(".js?isc_version=1.0\"></SCRIPT>", html.indexOf("<SCRIPT SRC=\"/isomorphic/system/"));
        int skin = html.indexOf("<SCRIPT SRC=\"/isomorphic/skins/Default/load_skin.js?isc_version=1.0\"></SCRIPT>");
        // indexOf gives -1 when a piece is missing, so this one check needs all three pieces
        // present and in order.
        assertTrue(html, dir >= 0 && core > dir && skin > core);
        assertFalse(html, html.contains("isc_useSimpleNames"));

        html = WebappServer.get("/loadISC.jsp?suffix=debug&skinDir=/skins/Blue&useSimpleNames=false").body;
        assertTrue(html, html.contains("<SCRIPT>window.isc_useSimpleNames = false;</SCRIPT>"));
        // Any system file name matches \w+, so this only checks that the suffix lands just before
        // .js.
        assertTrue(html, html.matches("(?s).*/isomorphic/system/\\w+_debug\\.js\\?isc_version=1\\.0\".*"));
        assertTrue(html, html.contains("<SCRIPT SRC=\"/skins/Blue/load_skin.js?isc_version=1.0\"></SCRIPT>"));
        assertTrue(WebappServer.get("/loadISC.jsp?skin=Dark").body.contains("\"/isomorphic/skins/Dark/load_skin.js"));
    }

    @Test
    public void useModulesWritesOneScriptPerModule() throws Exception {
        WebappServer.start();
        // The flag lives in shared global config and must be removed in finally, or later tests
        // would also get module output.
        Config.getGlobal().put("loadISC.useModules", "true");
        try {
            String html = WebappServer.get("/loadISC.jsp?modules=Core,Grids&suffix=debug").body;
            assertTrue(html, html.contains("<SCRIPT>window.isomorphicDir='/isomorphic/';</SCRIPT>\n"
                + "<SCRIPT SRC=\"/isomorphic/system/modules/ISC_Core_debug.js?isc_version=1.0\"></SCRIPT>\n"
                + "<SCRIPT SRC=\"/isomorphic/system/modules/ISC_Grids_debug.js?isc_version=1.0\"></SCRIPT>\n"
                + "<SCRIPT SRC=\"/isomorphic/skins/Default/load_skin.js?isc_version=1.0\"></SCRIPT>"));
            // With modules on, no script may load straight from /system/ without the modules/
            // path.
            assertFalse(html, html.matches("(?s).*/isomorphic/system/\\w+\\.js.*"));
            // With no modules or suffix parameter the page still lists DataBinding, with no _debug
            // in the name.
            assertTrue(WebappServer.get("/loadISC.jsp").body.contains("/system/modules/ISC_DataBinding.js?"));
        } finally {
            Config.getGlobal().remove("loadISC.useModules");
        }
    }

    @Test
    public void secondTagInTheSameRequestIsAnErrorPage() throws Exception {
        Response r = WebappServer.get("/loadISCTwice.jsp");
        assertEquals(500, r.status);
        assertTrue(r.body, r.body.contains("Multiple loadISC tags on page - not allowed (check your jsp includes)."));
        // The error page must not carry any script tags that were written before the failure.
        assertFalse(r.body, r.body.contains("/isomorphic/system/"));
    }
}
