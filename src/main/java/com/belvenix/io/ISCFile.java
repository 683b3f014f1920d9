package com.belvenix.io;

import com.belvenix.base.Config;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * A file that may live on disk or, when the webapp runs from an unexpanded WAR ("container IO"
 * mode, webRoot "__USE_CONTAINER__"), inside the servlet container. The static helpers take
 * webroot-relative paths ("/shared/ds") and answer webroot-relative paths.
 */
public class ISCFile extends File {

    /** Set by the servlets at init; used to reach files in container IO mode. */
    public static ServletContext servletContext;

    public ISCFile(String path) {
        super(path);
    }

    /**
     * Normalizes a path: "\" becomes "/", a leading "~" the user's home, duplicate slashes
     * and "." segments go, ".." removes the segment before it, and no trailing slash is kept
     * (except for the root). Never throws; null stays null.
     */
    public static String canonicalizePath(String path) {
        if (path == null) return null;
        path = path.replace('\\', '/');
        if (path.equals("~") || path.startsWith("~/")) {
            // Only "~" alone or "~/..." is expanded. A form such as "~name" stays a plain segment.
            path = System.getProperty("user.home").replace('\\', '/') + path.substring(1);
        }
        String prefix = "";
        // A drive prefix such as "C:" is set aside, so "C:\a\..\b" becomes "C:/b" and the absolute
        // check sees "/" after the drive.
        if (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
            prefix = path.substring(0, 2);
            path = path.substring(2);
        }
        boolean absolute = path.startsWith("/");
        List parts = new ArrayList();
        for (String part : path.split("/")) {
            if (part.length() == 0 || part.equals(".")) continue;
            // ".." removes the previous segment unless that segment is itself a kept "..". For
            // example, "a/../../b" gives "../b".
            if (part.equals("..") && !parts.isEmpty() && !"..".equals(parts.get(parts.size() - 1))) {
                parts.remove(parts.size() - 1);
            } else if (part.equals("..") && absolute) {
                // nothing above the root
            } else {
                // A relative path keeps its leading ".." segments, because nothing is left for
                // them to remove.
                parts.add(part);
            }
        }
        StringBuilder result = new StringBuilder(prefix);
        // For example, "/a/./b//../c/" gives "/a/c". "/" stays "/", and "" stays "".
        if (absolute) result.append('/');
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) result.append('/');
            result.append(parts.get(i));
        }
        return result.toString();
    }

    /** True for paths built on the container IO webRoot marker. */
    public static boolean isContainerIOPath(String path) {
        return DataTools.isContainerIOPath(path);
    }

    /** True when the webRoot could not be found on disk and files are read through the container. */
    public static boolean inContainerIOMode() {
        Config config = Config.getGlobal();
        return config != null && isContainerIOPath(config.getString("webRoot"));
    }

    /** The whole file as text (UTF-8), read from disk or, for a container IO path, from the container. */
    public String getAsString() throws Exception {
        InputStream is;
        String path = getPath().replace('\\', '/');
        if (isContainerIOPath(path)) {
            if (servletContext == null) throw new Exception("No ServletContext to read " + path);
            is = servletContext.getResourceAsStream(resourcePath(path));
            if (is == null) throw new Exception("File not found: " + path);
        } else {
            is = new FileInputStream(this);
        }
        StringWriter sw = new StringWriter();
        IOUtil.copyCharacterStreams(new InputStreamReader(is, Config.defaultCharset()), sw);
        return sw.toString();
    }

    /** Is the webroot-relative path a directory? */
    public static boolean isDirectory(String path) {
        if (inContainerIOMode()) {
            // getResourcePaths needs the trailing slash and answers null for anything that is not
            // a directory.
            return servletContext != null && servletContext.getResourcePaths(resourcePath(path) + "/") != null;
        }
        // java.io.File collapses the doubled slash when the path already starts with "/".
        return new File(webRoot() + "/" + path).isDirectory();
    }

    /** Webroot-relative paths of the entries of a webroot-relative directory; null when it can't be listed. */
    public static List list(String directory) {
        return list(directory, null);
    }

    /** As {@link #list(String)}, keeping only the entries whose name matches the regex. */
    public static List list(String directory, String fileFilter) {
        Pattern filter = fileFilter == null ? null : Pattern.compile(fileFilter);
        // Made absolute before canonicalizing, so a leading ".." is dropped at the root and dir
        // never climbs above the webroot.
        String dir = canonicalizePath("/" + (directory == null ? "" : directory));
        String base = dir.equals("/") ? "/" : dir + "/";

        // A TreeSet sorts the names and drops duplicates, so both modes answer the same order.
        Set names = new TreeSet();
        if (inContainerIOMode()) {
            if (servletContext == null) return null;
            Set paths = servletContext.getResourcePaths(base);
            if (paths == null) return null;
            for (Iterator i = paths.iterator(); i.hasNext();) {
                String p = (String) i.next();
                // Container paths of subdirectories end in "/". The slash is stripped so that only
                // the last segment is taken as the name.
                if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
                names.add(p.substring(p.lastIndexOf('/') + 1));
            }
        } else {
            // dir always starts with "/", so it joins the webroot directly.
            String[] entries = new File(webRoot() + dir).list();
            if (entries == null) return null;
            names.addAll(Arrays.asList(entries));
        }

        List result = new ArrayList();
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            // matches() tests the whole name. For example, "a.*" keeps "abc" but not "xabc".
            if (filter == null || filter.matcher(name).matches()) result.add(base + name);
        }
        return result;
    }

    /**
     * Finds the entries under a webroot-relative directory whose name matches the regex,
     * descending into subdirectories when recursive. Answers webroot-relative paths.
     */
    public static List ffind(String directory, boolean recursive, String fileFilter) {
        List result = new ArrayList();
        // The pattern is compiled once and shared by the whole recursion.
        ffind(directory, recursive, fileFilter == null ? null : Pattern.compile(fileFilter), result);
        return result;
    }

    private static void ffind(String directory, boolean recursive, Pattern filter, List result) {
        // The listing is unfiltered, so subdirectories are descended into even when their own
        // names don't match.
        List entries = list(directory);
        if (entries == null) return;
        for (Iterator i = entries.iterator(); i.hasNext();) {
            String path = (String) i.next();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (filter == null || filter.matcher(name).matches()) result.add(path);
            if (recursive && isDirectory(path)) ffind(path, true, filter, result);
        }
    }

    private static String webRoot() {
        // Requires the global Config to be set.
        return Config.getGlobal().getPath("webRoot");
    }

    private static String resourcePath(String path) {
        // The container IO marker is stripped first, leaving a path rooted at the webapp, as
        // ServletContext expects.
        if (isContainerIOPath(path)) path = path.substring(DataTools.CONTAINER_IO_PREFIX.length());
        return canonicalizePath("/" + path);
    }
}
