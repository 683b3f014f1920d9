package com.belvenix.base;

import com.belvenix.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the framework settings ("key: value" lines, as java.util.Properties reads them) from
 * <code>server.properties</code> on the classpath, and records each file read in
 * {@link Config#loadedConfigFiles} as <code>{"filename": absolute path}</code> so that
 * {@link Config#persistProperty(String, String)} can write to it.
 * <p>
 * Values are stored raw; the ConfigParser interpolates <code>$name</code> references on lookup.
 * A literal "$" is written <code>\\$</code> in the file (Properties turns it into <code>\$</code>).
 */
public class ConfigLoader {

    private static Logger log = new Logger(ConfigLoader.class.getName());

    public static final String CONFIG_FILE = "server.properties";

    public Map loadConfig(ConfigParser parser) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when there is no context loader, or when the context
        // loader cannot see the file.
        if (loader == null || loader.getResource(CONFIG_FILE) == null) loader = ConfigLoader.class.getClassLoader();
        URL url = loader.getResource(CONFIG_FILE);
        if (url == null) throw new Exception("Unable to find " + CONFIG_FILE + " on the classpath");

        Properties props = new Properties();
        InputStream is = url.openStream();
        try {
            props.load(is);
        } finally {
            // Closed even when load throws.
            is.close();
        }

        // Each single call on this map is synchronized. Iterating it still needs a lock on the
        // map.
        Map config = Collections.synchronizedMap(new HashMap());
        for (Iterator i = props.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            // Stored raw, with no $name interpolation at this point.
            config.put(key, props.getProperty(key));
        }

        // only a plain file can be written back; a file inside a jar is read-only
        synchronized (Config.loadedConfigFiles) {
            // Cleared first, so a reload never keeps the entry of an earlier file. A file read
            // from a jar leaves the list empty, so there is then nothing to persist to.
            Config.loadedConfigFiles.clear();
            if ("file".equals(url.getProtocol())) {
                Map entry = new HashMap();
                // toURI decodes escapes such as %20 in the path, which URL.getFile would keep.
                entry.put("filename", new File(url.toURI()).getAbsolutePath());
                Config.loadedConfigFiles.add(entry);
            }
        }
        log.debug("Loaded " + config.size() + " settings from " + url);
        return config;
    }
}
