package com.belvenix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers for maps, values, paths and files.
 */
public class DataTools {

    /**
     * Prefix of the paths used when the webapp has no real folder (webRoot "__USE_CONTAINER__"):
     * such files are read through the ServletContext and can't be written.
     */
    public static final String CONTAINER_IO_PREFIX = "__USE_CONTAINER__";

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Reads the stream to its end, closes it and returns its bytes encoded.
     */
    public static String base64Encode(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // copyStreams closes the input stream, so the caller must not reuse it.
        IOUtil.copyStreams(is, bytes);
        return base64Encode(bytes.toByteArray());
    }

    /**
     * A locale from a name such as "en", "en_US" or "en-US"; null when the language or country is
     * not a known ISO code.
     */
    public static Locale deriveLocaleFromName(String name) {
        if (name == null) return null;
        // With a limit of 3, the variant keeps any further separators. For example, "en_US_a_b"
        // gives variant "a_b".
        String[] parts = name.trim().split("[_-]", 3);
        String language = parts[0].toLowerCase();
        // getISOLanguages lists two-letter codes, so a three-letter language such as "eng" gives
        // null.
        if (!Arrays.asList(Locale.getISOLanguages()).contains(language)) return null;
        if (parts.length == 1) return new Locale(language);
        String country = parts[1].toUpperCase();
        if (!Arrays.asList(Locale.getISOCountries()).contains(country)) return null;
        if (parts.length == 2) return new Locale(language, country);
        return new Locale(language, country, parts[2]);
    }

    /**
     * The value as a Boolean: a Boolean as is, a Number true unless zero, a String true for
     * "true", "yes" or "1" (any case); null when the key is absent.
     */
    public static Boolean getBooleanObject(Map map, String key) {
        if (map == null) return null;
        Object value = map.get(key);
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean)value;
        // Any nonzero number is true, including 0.5 and NaN.
        if (value instanceof Number) return Boolean.valueOf(((Number)value).doubleValue() != 0);
        String s = value.toString().trim();
        // Every other string is false, for example "on", "y" or "".
        return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"));
    }

    public static boolean getBoolean(Map map, String key) {
        return getBoolean(map, key, false);
    }

    public static boolean getBoolean(Map map, String key, boolean defaultValue) {
        Boolean value = getBooleanObject(map, key);
        return value == null ? defaultValue : value.booleanValue();
    }

    /**
     * The value as a long; 0 when absent. Strings are parsed (a decimal is truncated).
     */
    public static long getLong(Map map, String key) {
        // Unlike getBooleanObject, this needs a non-null map.
        Object value = map.get(key);
        if (value == null) return 0;
        // A Number is truncated the same way, so a Double of 2.9 gives 2.
        if (value instanceof Number) return ((Number)value).longValue();
        String s = value.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // "12.9" gives 12 and "-3.7" gives -3. A string out of long range is clamped by the
            // cast: "1e30" gives Long.MAX_VALUE. Non-numeric text throws NumberFormatException.
            return (long)Double.parseDouble(s);
        }
    }

    /**
     * The entries whose keys start with <code>prefix + "."</code>, with that part cut off the key:
     * for prefix "db", "db.host" becomes "host". Values are read through the map's get().
     */
    public static Map getPrefixed(String prefix, Map map) {
        // "db" and "db." select the same keys.
        String start = prefix.endsWith(".") ? prefix : prefix + ".";
        Map result = new HashMap();
        // Loops over a copy of the keys, so a get() that changes the map does not disturb the
        // iteration.
        for (Object key : new ArrayList(map.keySet())) {
            String name = String.valueOf(key);
            // The key "db." itself is left out, since it would become an empty key.
            if (name.startsWith(start) && name.length() > start.length()) {
                Object value = map.get(key);
                if (value != null) result.put(name.substring(start.length()), value);
            }
        }
        return result;
    }

    /**
     * The entries whose key is <code>prefix</code> or starts with <code>prefix + "."</code>, keys
     * kept whole. Values are read through the map's get().
     */
    public static Map getSubtreePrefixed(String prefix, Map map) {
        // The dot is required after the root, so "db" matches "db" and "db.host" but not
        // "dbx.host". Matching uses the key's text, but the original key object is stored.
        String root = prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix;
        Map result = new HashMap();
        for (Object key : new ArrayList(map.keySet())) {
            String name = String.valueOf(key);
            if (name.equals(root) || name.startsWith(root + ".")) {
                Object value = map.get(key);
                if (value != null) result.put(key, value);
            }
        }
        return result;
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) return "null";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static boolean isContainerIOPath(String path) {
        return path != null && path.startsWith(CONTAINER_IO_PREFIX);
    }

    /**
     * A List as is, any other value (but null) as a one-item List.
     */
    public static List makeListIfSingle(Object value) {
        // Null stays null.
        if (value == null || value instanceof List) return (List)value;
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    /** The value as a List: a String is split at commas, each part trimmed. */
    public static List splitIfString(Object value) {
        // Null passes through. Any other non-String value must already be a List, or the cast
        // throws ClassCastException.
        if (!(value instanceof String)) return (List)value;
        List list = new ArrayList();
        // String.split drops trailing empty parts but keeps inner ones: "a,,b," gives ["a", "",
        // "b"].
        for (String part : ((String)value).split(",")) list.add(part.trim());
        return list;
    }

    /**
     * Copies every entry of <code>source</code> (read through its get()) into
     * <code>destination</code> and returns the destination. Null values are skipped; a Properties
     * destination gets the values as Strings.
     */
    public static Map mapMerge(Map source, Map destination) {
        if (source == null) return destination;
        boolean toProperties = destination instanceof Properties;
        for (Object key : new ArrayList(source.keySet())) {
            Object value = source.get(key);
            if (value == null) continue;
            // Properties.getProperty returns null for non-String entries, so both key and value
            // are stored as Strings.
            destination.put(toProperties ? key.toString() : key, toProperties ? value.toString() : value);
        }
        return destination;
    }

    public static String mimeTypeForFileName(String fileName) {
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        // This fallback is used both for a null name and for an unknown extension.
        return type == null ? "application/octet-stream" : type;
    }

    public static boolean pathIsRelative(String path) {
        if (path == null) return false;
        // Container paths count as neither relative nor absolute to callers testing for relative.
        if (isContainerIOPath(path)) return false;
        // A leading slash or backslash counts as absolute on any OS. Drive paths like "C:\x" are
        // absolute only where File says so.
        return !(path.startsWith("/") || path.startsWith("\\") || new File(path).isAbsolute());
    }

    /**
     * A readable multi-line form of Maps, Collections and arrays, nested values indented.
     */
    public static String prettyPrint(Object value) {
        StringBuilder sb = new StringBuilder();
        prettyPrint(value, sb, "");
        return sb.toString();
    }

    private static void prettyPrint(Object value, StringBuilder sb, String indent) {
        String inner = indent + "    ";
        if (value instanceof Map) {
            Map map = (Map)value;
            if (map.isEmpty()) { sb.append("{}"); return; }
            sb.append("{\n");
            for (Iterator i = new ArrayList(map.keySet()).iterator(); i.hasNext();) {
                Object key = i.next();
                sb.append(inner).append(key).append(": ");
                prettyPrint(map.get(key), sb, inner);
                sb.append(i.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append("}");
        } else if (value instanceof Collection || (value != null && value.getClass().isArray())) {
            List list;
            if (value instanceof Collection) {
                list = new ArrayList((Collection)value);
            } else {
                list = new ArrayList();
                // Array.get boxes the elements, so primitive arrays print like object arrays.
                for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
            }
            if (list.isEmpty()) { sb.append("[]"); return; }
            sb.append("[\n");
            for (Iterator i = list.iterator(); i.hasNext();) {
                sb.append(inner);
                prettyPrint(i.next(), sb, inner);
                sb.append(i.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append("]");
        } else if (value instanceof String) {
            sb.append('"').append(value).append('"');
        } else {
            sb.append(value);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it (links are removed, not followed).
     */
    public static void recursiveFileDelete(File file) throws IOException {
        // A link to a folder is deleted as a link; its target's contents are left alone.
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) recursiveFileDelete(child);
        }
        // A file that is already gone is not an error: only a failed delete of a file that still
        // exists throws.
        if (!file.delete() && file.exists()) throw new IOException("Unable to delete " + file.getAbsolutePath());
    }
}
