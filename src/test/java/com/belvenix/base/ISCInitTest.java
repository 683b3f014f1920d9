/*
 * Checks ISCInit startup against the running test webapp. The tests confirm that the web root is
 * found and published into the global Config, that a configured web root is accepted only when it
 * checks out, and that the init script runs only when a language is also set. The tests write
 * ISCInit's private static fields by reflection and restore them in finally blocks, so later tests
 * still see an initialized state. Log output is checked through the in-memory appender named
 * MEMORY.
 */
package com.belvenix.base;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belvenix.WebappServer;
import com.belvenix.log.LogEntry;
import com.belvenix.log.RevolvingMemoryAppender;

public class ISCInitTest {

    /**
     * Starting the webapp once for the class runs ISCInit, so every test begins with it already
     * initialized.
     */
    @BeforeClass
    public static void startWebapp() throws Exception {
        WebappServer.start();
    }

    /**
     * Sets a private static field of ISCInit by reflection; the target is null because the field
     * is static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = ISCInit.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Searches all entries kept by the MEMORY appender for a substring, iterating while holding
     * the list's own lock.
     */
    private static boolean logged(String text) {
        List entries = RevolvingMemoryAppender.getLogEntries("MEMORY");
        synchronized (entries) {
            for (Object e : entries) if (((LogEntry)e).getText().contains(text)) return true;
        }
        return false;
    }

    @Test
    public void webappStartDetectsWebRoot() throws Exception {
        // The expected root is the canonical path of the webapp source folder, and [SHAREDDS]
        // should expand to its shared/ds subfolder.
        String webRoot = new File("src/main/webapp").getCanonicalPath();
        assertTrue(ISCInit.isInitialized() && ISCInit.webRootSet);
        assertEquals(webRoot, Config.getGlobal().getPath("webRoot"));
        assertEquals(webRoot + "/shared/ds/a.ds.xml", Config.expandPathVariables("[SHAREDDS]/a.ds.xml"));
    }

    @Test
    public void configuredWebRootIsVerified() throws Exception {
        Config config = Config.getGlobal();
        String webRoot = config.getPath("webRoot");
        File noMarker = Files.createTempDirectory("noMarker").toFile();
        try {
            // Two rejected candidates: a path that does not exist, and an existing but empty
            // directory.
            for (String bad : new String[] {noMarker + "/missing", noMarker.getPath()}) {
                set("webRoot", bad);
                // Cleared before each run, so a true value afterwards could only come from this
                // call to go.
                ISCInit.webRootSet = false;
                ISCInit.go("test");
                assertFalse(bad, ISCInit.webRootSet);
            }
            set("webRoot", webRoot);
            ISCInit.go("test");
            assertTrue(ISCInit.webRootSet);
            assertTrue(logged("Using Configured webRoot: " + webRoot));
        } finally {
            noMarker.delete();
            set("webRoot", webRoot);
            // Restores the flag so the remaining tests see an initialized web root.
            ISCInit.webRootSet = true;
        }
    }

    @Test
    public void initScriptRunsOnlyWithALanguage() throws Exception {
        Config config = Config.getGlobal();
        // The original values are kept so that finally can put them back.
        String script = config.getString("init.script"), language = config.getString("init.script.language");
        File f = File.createTempFile("init", ".groovy");
        try {
            Files.write(f.toPath(), "log.info('test init script says ' + (1 + 2))".getBytes());
            config.put("init.script", f.getAbsolutePath());
            config.remove("init.script.language");
            set("initialized", false);
            ISCInit.go("test");
            assertTrue(logged("init.script is defined, but init.script.language is not"));
            assertFalse(logged("test init script says"));

            config.put("init.script.language", "groovy");
            set("initialized", false);
            ISCInit.go("test");
            // The script logs 1 + 2, so finding "3" shows that it was evaluated, not just read.
            assertTrue(logged("test init script says 3"));
            assertTrue(logged("Initialization Complete"));
        } finally {
            f.delete();
            config.put("init.script", script);
            config.put("init.script.language", language);
        }
    }
}
