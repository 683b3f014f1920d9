/*
 * Exercises DataSourceManager and DSRequest against the running webapp. Setup appends a temporary
 * folder to project.datasources, so a test can write its own .ds.xml files with write and then
 * load them by ID. Teardown restores the setting and deletes the folder. Because the tests share
 * the global Config and the DataSource pool, any test that changes either one puts it back in a
 * finally block.
 */
package com.belvenix.datasource;

import static org.junit.Assert.*;

import com.belvenix.WebappServer;
import com.belvenix.base.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** DataSources as DataSourceManager and DSRequest join them: loading, pooling, audit, includeFrom, value types, DMI. */
public class DataSourceManagerTest {

    /**
     * Folder that holds the definitions written by the tests.
     */
    static File dir;
    /**
     * The original project.datasources value, restored in tearDown.
     */
    static String folders;

    @BeforeClass
    public static void setUp() throws Exception {
        WebappServer.start();
        dir = Files.createTempDirectory("ds").toFile();
        folders = Config.getGlobal().getString("project.datasources");
        // Appending keeps the shipped DataSources loadable alongside the test ones.
        Config.getGlobal().put("project.datasources", folders + "," + dir.getPath());
    }

    @AfterClass
    public static void tearDown() {
        Config.getGlobal().put("project.datasources", folders);
        // Only plain files directly inside dir are deleted, which matches the only place write
        // puts files.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    /**
     * The file name is the ID plus .ds.xml, which is how get(id) finds the definition in the added
     * folder.
     */
    static void write(String id, String xml) throws Exception {
        Files.writeString(new File(dir, id + ".ds.xml").toPath(), xml);
    }

    /**
     * Builds a map from alternating keys and values; for example, map("pk", 1L) gives {pk=1}. An
     * odd number of arguments throws at kv[i + 1].
     */
    static Map map(Object... kv) {
        Map m = new HashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * With null values the request is sent without values, as the fetch calls here need.
     */
    static DSResponse run(String ds, String type, Map values) throws Exception {
        DSRequest req = new DSRequest(ds, type);
        if (values != null) req.setValues(values);
        return req.execute();
    }

    @Test
    public void loadsPoolsAndFreesDataSources() throws Exception {
        DataSource ds = DataSourceManager.get("testSimpleCriteria");
        assertEquals("com.belvenix.sql.SQLDataSource", ds.getClass().getName());
        DSField creator = ds.getField("createdBy");
        assertTrue(creator.getBoolean("hidden"));
        assertFalse(creator.getBoolean("canEdit"));
        assertEquals("date", ((BasicDataSource)ds).getSimpleBaseType("creatorTimestamp"));
        assertEquals("[pk]", ds.getPrimaryKeys().toString());
        // Freeing returns the instance to the pool, so the next get hands back the same object. A
        // get made while that object is still borrowed creates a second instance.
        DataSourceManager.free(ds);
        DataSourceManager.free(ds); // a second free is ignored: the instance is passive in the pool
        DataSource again = DataSourceManager.get("testSimpleCriteria");
        assertSame(ds, again);
        assertNotSame(ds, DataSourceManager.get("testSimpleCriteria"));

        // With doNotPool, a freed instance is not reused, so the next get builds a new one.
        write("notPooled", "<DataSource ID=\"notPooled\" doNotPool=\"true\"><fields><field name=\"a\"/></fields></DataSource>");
        DataSource np = DataSourceManager.get("notPooled");
        DataSourceManager.free(np);
        assertNotSame(np, DataSourceManager.get("notPooled"));

        // fromXML parses a definition without the manager, and a valueMap of value elements
        // becomes a list.
        DataSource x = DataSource.fromXML("<DataSource ID=\"withEnum\"><fields><field name=\"f\" type=\"enum\">"
            + "<valueMap><value>a</value><value>b</value></valueMap></field></fields></DataSource>");
        assertEquals("[a, b]", x.getField("f").get("valueMap").toString());
    }

    @Test
    public void unknownDataSourceIsNullAndFailsItsRequest() throws Exception {
        // An unknown ID gives null from get rather than an exception, while executing a request
        // against it throws an exception that names the ID.
        assertNull(DataSourceManager.get("noSuchDataSource"));
        try {
            run("noSuchDataSource", "fetch", null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("noSuchDataSource"));
        }
    }

    @Test
    public void inheritsFromOverridesParentField() throws Exception {
        // The parent types field a and sets dropExtraFields, while the child overrides only a's
        // title and adds c. The expected result is the parent's fields in order followed by the
        // child's new field, with a's type and the flag inherited.
        write("parent", "<DataSource ID=\"parent\" dropExtraFields=\"true\"><fields><field name=\"a\" type=\"integer\" title=\"A\"/>"
            + "<field name=\"b\"/></fields></DataSource>");
        write("child", "<DataSource ID=\"child\" inheritsFrom=\"parent\"><fields><field name=\"a\" title=\"A2\"/>"
            + "<field name=\"c\"/></fields></DataSource>");
        BasicDataSource child = (BasicDataSource)DataSourceManager.get("child");
        assertEquals("[a, b, c]", child.getFieldNames().toString());
        assertEquals("A2", child.getField("a").getTitle());
        assertEquals("integer", child.getField("a").getType());
        assertTrue(child.dropExtraFields());
        assertEquals("parent", child.getSuper().getID());
    }

    @Test
    public void staleDataSourceIsReplacedOnBorrow() throws Exception {
        // The up-to-date check takes effect only after the pool manager restarts; finally switches
        // it off and restarts again.
        Config.getGlobal().put("datasources.enableUpToDateCheck", "true");
        DataSourceManager.restartPoolManager();
        try {
            write("stale", "<DataSource ID=\"stale\"><fields><field name=\"a\" title=\"one\"/></fields></DataSource>");
            DataSource ds = DataSourceManager.get("stale");
            DataSourceManager.free(ds);
            // While the file is unchanged, the pooled instance is reused.
            assertSame(ds, DataSourceManager.get("stale"));
            DataSourceManager.free(ds);
            write("stale", "<DataSource ID=\"stale\"><fields><field name=\"a\" title=\"two\"/></fields></DataSource>");
            // Moving the timestamp five seconds ahead makes the file newer than the loaded
            // instance however quickly the rewrite followed.
            new File(dir, "stale.ds.xml").setLastModified(System.currentTimeMillis() + 5000);
            assertTrue(ds.isStale());
            assertEquals("two", DataSourceManager.get("stale").getField("a").getTitle());
        } finally {
            Config.getGlobal().put("datasources.enableUpToDateCheck", "false");
            DataSourceManager.restartPoolManager();
        }
    }

    @Test
    public void modificationsAddAuditRows() throws Exception {
        // The nanoTime suffix makes strval unique, so the audit fetch matches only this test's
        // rows.
        String val = "audited" + System.nanoTime();
        Object pk = ((Map)run("testSimpleCriteria", "add", map("strval", val, "numval", 7L)).getData()).get("pk");
        run("testSimpleCriteria", "update", map("pk", pk, "numval", 8L));
        DSRequest fetch = new DSRequest("audit_testSimpleCriteria", "fetch");
        fetch.setCriteria(map("pk", pk, "strval", val));
        List rows = fetch.execute().getRecords();
        // One audit row is expected per modification, in order: the add first, then the update
        // carrying numval 8.
        assertEquals(2, rows.size());
        Map first = (Map)rows.get(0), second = (Map)rows.get(1);
        assertEquals("add", first.get("audit_operationType"));
        assertEquals(val, first.get("strval"));
        assertEquals("update", second.get("audit_operationType"));
        assertEquals(8L, ((Number)second.get("numval")).longValue());
        assertNotNull(second.get("audit_changeTime"));
    }

    @Test
    public void auditFieldNamesTakeSuffixWhenTaken() throws Exception {
        // The definition already has its own audit_revision field, so the generated audit
        // DataSource must name its revision key audit_revision2. The original id then becomes a
        // plain integer that is not a key.
        write("suffixed", "<DataSource ID=\"suffixed\" audit=\"true\"><fields><field name=\"id\" type=\"sequence\" primaryKey=\"true\"/>"
            + "<field name=\"audit_revision\" type=\"integer\"/></fields></DataSource>");
        // Loading and freeing the source makes its audit DataSource available as a dynamic one.
        DataSourceManager.free(DataSourceManager.get("suffixed"));
        assertTrue(DataSource.isDynamic("audit_suffixed"));
        DataSource audit = DataSourceManager.get("audit_suffixed");
        assertTrue(audit.getField("audit_revision2").isPrimaryKey());
        assertEquals("sequence", audit.getField("audit_revision2").getType());
        assertEquals("integer", audit.getField("id").getType());
        assertFalse(audit.getField("id").isPrimaryKey());
        assertNotNull(audit.getField("audit_operationType"));
    }

    @Test
    public void auditFieldsKeepEscapedAttributesAndValueMaps() throws Exception {
        // The title contains XML entities and one value contains a comma; both must reach the
        // audit DataSource unchanged.
        write("escaped", "<DataSource ID=\"escaped\" audit=\"true\"><fields><field name=\"id\" type=\"sequence\" primaryKey=\"true\"/>"
            + "<field name=\"kind\" type=\"enum\" required=\"true\" title=\"Kind &amp; &quot;sort&quot;\">"
            + "<valueMap><value>a</value><value>b, c</value></valueMap></field></fields></DataSource>");
        DataSourceManager.free(DataSourceManager.get("escaped"));
        DSField kind = DataSourceManager.get("audit_escaped").getField("kind");
        assertEquals("Kind & \"sort\"", kind.getTitle());
        assertEquals(java.util.Arrays.asList("a", "b, c"), kind.get("valueMap"));
    }

    @Test
    public void includeFromTakesIncludedFieldProperties() throws Exception {
        // An unpooled instance keeps the field state checked here out of the shared pool.
        // ownerName has no title until the first request runs; after that, the included field's
        // properties appear both on the field and in the config map.
        DataSource ds = DataSourceManager.getUnpooledDataSource("shape");
        assertNull(ds.getField("ownerName").getTitle());
        assertTrue(new DSRequest(ds, "fetch").execute().statusIsSuccess());
        assertEquals("String value", ds.getField("ownerName").getTitle());
        assertEquals("text", ds.getField("ownerName").getType());
        assertEquals("String value", ((Map)((Map)ds.getConfig().get("fields")).get("ownerName")).get("title"));
    }

    @Test
    public void valueTypesConvertThroughTypeDataSources() throws Exception {
        Element corners = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
            new java.io.StringReader("<corners><value>7</value><value>8</value></corners>"))).getDocumentElement();
        // location is given as a map in which y is the string "4", and corners as a DOM element.
        // Both are stored in the list forms "[3, 4]" and "[7, 8]".
        Map stored = (Map)run("shape", "add", map("name", "sq", "location", new HashMap(map("x", 3L, "y", "4")),
                                                   "corners", corners)).getData();
        assertEquals("[3, 4]", stored.get("location"));
        assertEquals("[7, 8]", stored.get("corners"));
        try {
            // A location without y makes the whole add fail, carrying the Point message.
            run("shape", "add", map("name", "bad", "location", new HashMap(map("x", 3L))));
            fail();
        } catch (Exception e) {
            assertEquals("Point must have x and y attributes", e.getMessage());
        }
    }

    @Test
    public void dmiRunsServerObjectMethods() throws Exception {
        // The operationId selects the server method run for this fetch; the response data is the
        // criteria the method built, rendered as text.
        String base = "/isomorphic/RESTHandler?isc_dataFormat=json&_dataSource=testSimpleCriteria&_operationType=fetch&_operationId=";
        String body = WebappServer.get(base + "add2arg2").body;
        assertTrue(body, body.contains("\"data\":\"{_constructor=AdvancedCriteria, operator=and, criteria=[{fieldName=numval, "
            + "operator=equals, value=20}, {fieldName=strval, operator=equals, value=abc}, {fieldName=dateval, operator=equals, value=bogus}]}\""));
        // The request's own numval=5 comes first in the criteria, ahead of the clauses the method
        // adds.
        body = WebappServer.get(base + "add3arg&numval=5").body;
        assertTrue(body, body.contains("criteria=[{fieldName=numval, operator=equals, value=5}, {fieldName=numval, operator=iContains, value=20}, "
            + "{fieldName=strval, operator=greaterThan, value=abc}, {fieldName=dateval, operator=lessOrEqual, value=bogus}]"));
    }

    @Test
    public void fetchByIdGivesStoredRecordOrNull() throws Exception {
        DataSource ds = DataSourceManager.get("testSimpleCriteria");
        // pk 1 is a stored sample row, -5 matches nothing and gives null, and point rejects
        // fetchById with OperationNotSupportedException.
        assertEquals("abc", ds.fetchById(map("pk", 1L)).get("strval"));
        assertNull(ds.fetchById(map("pk", -5L)));
        try {
            DataSourceManager.get("point").fetchById(map("x", 1L));
            fail();
        } catch (OperationNotSupportedException expected) {
        }
    }
}
