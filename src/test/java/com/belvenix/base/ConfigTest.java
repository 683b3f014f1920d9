/*
 * Tests Config: loading the global server.properties, "$" interpolation, typed getters, prefix
 * blocks, building objects from class names in values, and editing property files on disk. Most
 * tests build a Config from a raw Map through ConfigParser, so their results don't depend on the
 * global file. The persistence test swaps the static loadedConfigFiles and restores it in a
 * finally block, because persistProperties and deleteProperties write to the files listed there.
 */
package com.belvenix.base;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConfigTest {

    /**
     * getClassInstance target: the test expects its public fields to be filled from the mailer.*
     * keys, with strings turned into int and Boolean.
     */
    public static class Mailer implements IAutoConfigurable {
        public int port;
        public String host;
        public Boolean tls;
    }

    @Test
    public void loadsServerPropertiesAndInterpolates() throws Exception {
        Config global = Config.getGlobal();
        assertEquals("1.0", global.getString("iscVersionNumber"));
        // project.datasources is expected to be webRoot with "/shared/ds" appended.
        assertEquals(global.getString("webRoot") + "/shared/ds", global.getString("project.datasources"));
        String loaded = (String)((Map)Config.loadedConfigFiles.get(0)).get("filename");
        assertTrue(loaded, new File(loaded).isFile() && loaded.endsWith("server.properties"));

        Map raw = new HashMap();
        raw.put("a", "x");
        raw.put("b", "$a/y");
        raw.put("c", "p${a}q");
        raw.put("d", "cost \\$a");
        // A reference to a missing key is left as written.
        raw.put("e", "$nope/z");
        raw.put("f", "${d}!");
        Config config = new Config(new ConfigParser(raw));
        assertEquals("x/y", config.get("b"));
        assertEquals("pxq", config.get("c"));
        assertEquals("cost $a", config.get("d"));
        assertEquals("$nope/z", config.get("e"));
        // the escaped "$" of a referenced value stays literal
        assertEquals("cost $a!", config.get("f"));
    }

    @Test
    public void typedGettersBlocksAndClassInstances() throws Exception {
        Map raw = new HashMap();
        // Expected: " 42 " is trimmed to 42, "yes" reads as true, and "a, b,,c" splits into a, b
        // and c, with spaces trimmed and the empty item dropped.
        raw.put("n", " 42 ");
        raw.put("flag", "yes");
        raw.put("list", "a, b,,c");
        raw.put("db.host", "h");
        raw.put("db.port", "1");
        raw.put("dbx", "no");
        // The "$" in a nested class name is escaped as "\$" so that interpolation leaves it alone.
        raw.put("mailer", Mailer.class.getName().replace("$", "\\$"));
        raw.put("mailer.port", "25");
        raw.put("mailer.host", "smtp");
        raw.put("mailer.tls", "true");
        Config config = new Config(new ConfigParser(raw));
        assertEquals(42, config.getInt("n", 0));
        assertTrue(config.getBoolean("flag", false));
        assertNull(config.getBoolean("missing", (Boolean)null));
        assertEquals(Arrays.asList("a", "b", "c"), config.getList("list", null));

        // getConfigBlock("db") strips the prefix and keeps only the two "db." keys; dbx is left
        // out because it does not start with "db.".
        Config block = config.getConfigBlock("db");
        assertEquals(2, block.size());
        assertEquals("h", block.get("host"));
        // getSubtree keeps the full key names, again without dbx.
        Config subtree = config.getSubtree("db");
        assertEquals("1", subtree.get("db.port"));
        assertNull(subtree.get("dbx"));
        assertEquals("h", config.asProperties().getProperty("db.host"));

        Mailer m = (Mailer)config.getClassInstance("mailer");
        assertEquals(25, m.port);
        assertEquals("smtp", m.host);
        assertEquals(Boolean.TRUE, m.tls);
        // Values that name no class still come back typed: "no" gives Boolean.FALSE and "1" gives
        // Integer 1.
        assertEquals(Boolean.FALSE, config.getClassInstance("dbx"));
        assertEquals(Integer.valueOf(1), config.getClassInstance("db.port"));
    }

    @Test
    public void persistsAndDeletesProperties() throws Exception {
        File f = File.createTempFile("persist", ".properties");
        try {
            String path = f.getAbsolutePath();
            // The odd spacing checks that a rewritten line is normalized to "key: value" and that
            // b.cd, which shares the prefix b.c, is left alone.
            Files.write(f.toPath(), "a: 1\nb.c : 2\nb.cd: 3\n".getBytes());
            Config.persistProperty("b.c", "9", path);
            assertEquals(Arrays.asList("a: 1", "b.c: 9", "b.cd: 3"), Files.readAllLines(f.toPath()));
            // The backup file holds the content from before the write.
            assertEquals("a: 1", Files.readAllLines(new File(path + ".configBackup").toPath()).get(0));

            // A new key is appended at the end, and deleteProperty removes its key's line.
            Config.persistProperty("fresh", "v", path);
            Config.deleteProperty("a", path);
            assertEquals(Arrays.asList("b.c: 9", "b.cd: 3", "fresh: v"), Files.readAllLines(f.toPath()));

            List saved = Config.loadedConfigFiles;
            Config.loadedConfigFiles = new ArrayList(Collections.singletonList(Collections.singletonMap("filename", path)));
            try {
                Config.persistProperties(Collections.singletonMap("b.cd", "4"));
                Config.deleteProperties(Arrays.asList("fresh"));
            } finally {
                Config.loadedConfigFiles = saved;
            }
            assertEquals(Arrays.asList("b.c: 9", "b.cd: 4"), Files.readAllLines(f.toPath()));
        } finally {
            // The backup file is removed as well as the temp file.
            new File(f + ".configBackup").delete();
            f.delete();
        }
    }
}
