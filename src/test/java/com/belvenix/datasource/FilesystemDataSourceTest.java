/*
 * Exercises the files DataSource over both the IDACall RPC endpoint and RESTHandler, using a
 * uniquely named folder under src/main/webapp. makeFolder writes a.txt, b.xml and sub/c.txt before
 * the tests, and dropFolder deletes the whole tree afterwards. rpc, op, rest and q build the
 * requests. The tests cover listing, filtering, loading, add, update, rename, remove, downloads
 * and refusals, including requests for paths outside the web root.
 */
package com.belvenix.datasource;

import static org.junit.Assert.*;

import com.belvenix.WebappServer;
import com.belvenix.base.Config;
import com.belvenix.util.DataTools;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The `files` DataSource through the RPC (IDACall) and REST endpoints, on a folder under the webroot. */
public class FilesystemDataSourceTest {

    /**
     * The nanoTime suffix keeps the folder from colliding with earlier runs. rel is the folder's
     * path as seen from the web root, and dir is the same folder on disk.
     */
    static String rel = "/fsdstest" + System.nanoTime();
    static File dir = new File("src/main/webapp" + rel).getAbsoluteFile();

    @BeforeClass
    public static void makeFolder() throws Exception {
        new File(dir, "sub").mkdirs();
        Files.writeString(new File(dir, "a.txt").toPath(), "hello");
        Files.writeString(new File(dir, "b.xml").toPath(), "<b/>");
        Files.writeString(new File(dir, "sub/c.txt").toPath(), "sea");
    }

    @AfterClass
    public static void dropFolder() throws Exception {
        DataTools.recursiveFileDelete(dir);
    }

    /**
     * Wraps op in a one-operation transaction sent form-encoded as _transaction. path is appended
     * after IDACall and serves as the download file name.
     */
    static String rpc(String path, String op) throws Exception {
        String tx = "{\"transactionNum\":1,\"operations\":[" + op + "]}";
        return WebappServer.post("/isomorphic/IDACall" + path + "?isc_rpc=1&isc_v=1.0",
                "application/x-www-form-urlencoded", "_transaction=" + URLEncoder.encode(tx, "UTF-8")).body;
    }

    /**
     * The operation name is files_ plus the type, and extra is raw JSON members appended as they
     * are, for example "\"criteria\":{...}".
     */
    static String op(String type, String extra) {
        return "{\"appID\":\"builtinApplication\",\"operation\":\"files_" + type + "\",\"dataSource\":\"files\","
                + "\"operationType\":\"" + type + "\"," + extra + "}";
    }

    static String rest(String query) throws Exception {
        return WebappServer.get("/isomorphic/RESTHandler?isc_dataFormat=json&dataSource=files&" + query).body;
    }

    static String q(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void fetchListsFiltersAndLoads() throws Exception {
        // parentID lists the folder's direct children; a.txt has size 5 because it holds "hello".
        String list = rest("operationType=fetch&parentID=" + q(rel));
        assertTrue(list, list.contains("\"path\":\"" + rel + "/a.txt\"") && list.contains("\"name\":\"sub\""));
        assertTrue(list, list.contains("\"isFolder\":true") && list.contains("\"size\":5"));

        // fileFilter is a regular expression, so .*\.txt keeps a.txt and drops both b.xml and the
        // sub folder.
        String txt = rest("operationType=fetch&parentID=" + q(rel) + "&fileFilter=" + q(".*\\.txt"));
        assertTrue(txt, txt.contains("a.txt") && !txt.contains("b.xml") && !txt.contains("\"sub\""));

        // listSubTree descends into sub, and a child's parentID is its folder path with a trailing
        // slash.
        String tree = rpc("", op("fetch", "\"criteria\":{\"parentID\":\"" + rel + "\",\"listSubTree\":true}"));
        assertTrue(tree, tree.contains(rel + "/sub/c.txt") && tree.contains("\"parentID\":\"" + rel + "/sub/\""));

        String one = rest("operationType=fetch&path=" + q(rel + "/b.xml"));
        assertTrue(one, one.contains("b.xml") && !one.contains("a.txt"));

        // The loadFile operation adds the file's contents to the record.
        String loaded = rpc("", op("fetch", "\"operationId\":\"loadFile\",\"criteria\":{\"path\":\"" + rel + "/a.txt\"}"));
        assertTrue(loaded, loaded.contains("\"contents\":\"hello\""));

        // With webrootOnly false, absolutePath lists by filesystem path, and the records carry
        // absolute paths.
        String abs = rpc("", op("fetch", "\"criteria\":{\"absolutePath\":\"" + dir + "/sub\",\"webrootOnly\":false}"));
        assertTrue(abs, abs.contains("\"path\":\"" + dir + "/sub/c.txt\""));
    }

    @Test
    public void addUpdateRenameRemove() throws Exception {
        String added = rpc("", op("add", "\"data\":{\"path\":\"" + rel + "\",\"name\":\"new.txt\"}"));
        assertTrue(added, new File(dir, "new.txt").isFile());
        // isFolder=true creates a directory instead of a file.
        rest("operationType=add&path=" + q(rel) + "&name=folder&isFolder=true");
        assertTrue(new File(dir, "folder").isDirectory());

        // An update with contents rewrites the file, while the later update with name renames it
        // and keeps the contents.
        rpc("", op("update", "\"criteria\":{\"path\":\"" + rel + "/new.txt\"},\"data\":{\"contents\":\"written\"}"));
        assertEquals("written", Files.readString(new File(dir, "new.txt").toPath()));

        rest("operationType=update&path=" + q(rel + "/new.txt") + "&name=renamed.txt");
        assertFalse(new File(dir, "new.txt").exists());
        assertEquals("written", Files.readString(new File(dir, "renamed.txt").toPath()));

        Files.writeString(new File(dir, "folder/inner.txt").toPath(), "x");
        // Removing the folder also removes inner.txt.
        rpc("", op("remove", "\"criteria\":{\"path\":\"" + rel + "/folder\"}"));
        rest("operationType=remove&path=" + q(rel + "/renamed.txt"));
        assertFalse(new File(dir, "folder").exists());
        assertFalse(new File(dir, "renamed.txt").exists());
    }

    @Test
    public void downloadAndView() throws Exception {
        // downloadFile returns the raw contents as an attachment with length and type headers; the
        // a.txt after IDACall/ is the name used for the download.
        String tx = "{\"transactionNum\":1,\"operations\":[" + op("downloadFile",
                "\"downloadFieldName\":\"contents\",\"criteria\":{\"absolutePath\":\"" + dir + "/a.txt\"}") + "]}";
        WebappServer.Response r = WebappServer.post("/isomorphic/IDACall/a.txt?isc_rpc=1&isc_v=1.0",
                "application/x-www-form-urlencoded", "_transaction=" + q(tx));
        assertEquals("hello", r.body);
        assertTrue(r.header("Content-Disposition"), r.header("Content-Disposition").startsWith("attachment"));
        assertEquals("5", r.header("Content-Length"));
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/plain"));

        // viewFile returns the contents inline, with a type derived from the xml file.
        r = WebappServer.get("/isomorphic/RESTHandler/b.xml?dataSource=files&operationType=viewFile"
                + "&_downloadFieldName=contents&absolutePath=" + q(dir + "/b.xml"));
        assertEquals("<b/>", r.body);
        assertTrue(r.header("Content-Disposition"), r.header("Content-Disposition").startsWith("inline"));
        assertTrue(r.header("Content-Type"), r.header("Content-Type").contains("xml"));
    }

    @Test
    public void pathsOutsideTheWebRootAreRefused() throws Exception {
        // a sibling of the webroot, whose path starts with the webroot's
        File out = new File(dir.getParent() + "-out" + System.nanoTime(), "sub");
        out.mkdirs();
        Files.writeString(new File(out, "s.txt").toPath(), "secret");
        try {
            // Listing, loading, viewing and removing under the sibling path must each be refused
            // without exposing its contents, and the directory must still exist afterwards.
            String list = rest("operationType=fetch&webrootOnly=false&absolutePath=" + q(out.getPath()));
            assertTrue(list, list.contains("Access denied") && !list.contains("s.txt"));
            String loaded = rest("operationType=fetch&operationId=loadFile&webrootOnly=false&path=" + q(out + "/s.txt"));
            assertTrue(loaded, loaded.contains("Access denied") && !loaded.contains("secret"));
            WebappServer.Response r = WebappServer.get("/isomorphic/RESTHandler/s.txt?dataSource=files&operationType=viewFile"
                    + "&_downloadFieldName=contents&absolutePath=" + q(out + "/s.txt"));
            assertTrue(r.status + r.body, r.status == 500 && !r.body.contains("secret"));
            String removed = rest("operationType=remove&path=" + q(out.getPath()));
            assertTrue(removed, removed.contains("Access denied") && out.isDirectory());
        } finally {
            // Deletes the whole -out parent, not only sub.
            DataTools.recursiveFileDelete(out.getParentFile());
        }
    }

    @Test
    public void refusals() throws Exception {
        // Adding an existing name and renaming onto an existing name are both refused, and a.txt
        // keeps its contents.
        String exists = rpc("", op("add", "\"data\":{\"path\":\"" + rel + "\",\"name\":\"a.txt\"}"));
        assertTrue(exists, exists.contains("File named 'a.txt' already exists."));
        String renameOnto = rpc("", op("update", "\"criteria\":{\"path\":\"" + rel + "/a.txt\"},\"data\":{\"name\":\"b.xml\"}"));
        assertTrue(renameOnto, renameOnto.contains("File named 'b.xml' already exists."));
        assertEquals("hello", Files.readString(new File(dir, "a.txt").toPath()));

        // A missing file gives status -1 with its path in the message.
        String missing = rpc("", op("fetch", "\"operationId\":\"loadFile\",\"criteria\":{\"path\":\"" + rel + "/none.txt\"}"));
        assertTrue(missing, missing.contains("File not found: " + rel + "/none.txt") && missing.contains("\"status\":-1"));

        Config config = Config.getGlobal();
        // With FilesystemDataSource.enabled false, both fetch and remove are refused as the
        // DataSource is instantiated, and a.txt survives. The old value is restored afterwards.
        Object before = config.get("FilesystemDataSource.enabled");
        config.put("FilesystemDataSource.enabled", "false");
        try {
            String denied = rest("operationType=fetch&parentID=" + q(rel));
            assertTrue(denied, denied.contains("Attempt to instantiate FilesystemDataSource denied"));
            denied = rpc("", op("remove", "\"criteria\":{\"path\":\"" + rel + "/a.txt\"}"));
            assertTrue(denied, denied.contains("Attempt to instantiate FilesystemDataSource denied"));
            assertTrue(new File(dir, "a.txt").exists());
        } finally {
            config.put("FilesystemDataSource.enabled", before);
        }
    }
}
