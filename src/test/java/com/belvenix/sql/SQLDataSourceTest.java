/*
 * Runs the testSimpleCriteria SQL DataSource through the REST endpoint, through IDACall queues and
 * through direct Java calls. start adds three base rows whose strval contains the marker M, and
 * queries filter on M. Rows that other tests add carry Q. That keeps counts and orders independent
 * of rows stored by other tests or earlier runs. rest posts JSON written with single quotes, which
 * become double quotes, and parse strips the JSON wrapper to the inner response map. Further tests
 * drive RPCManager with proxied servlet objects and reach PoolableDataSourceFactory by reflection.
 */
package com.belvenix.sql;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belvenix.WebappServer;
import com.belvenix.datasource.*;
import com.belvenix.rpc.RPCManager;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SQLDataSourceTest {

    /**
     * Names the DataSource and the REST URL shared by every helper.
     */
    static final String DS = "testSimpleCriteria", REST = "/isomorphic/RESTHandler?isc_dataFormat=json";
    // base rows carry M; rows of other tests carry Q, which does not contain M
    static final String M = "base" + System.nanoTime() + "-", Q = "other" + System.nanoTime() + "-";

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.start();
        // The rows differ so that each operator picks a known subset. The strvals are M+"a"
        // (numval 3, a date, true), M+"B" (numval 1, no date, false) and "x"+M+"c" (numval 2,
        // 2024-03-01). The last one does not start with M.
        for (String row : new String[] {
                "'strval':'" + M + "a','numval':3,'dateval':'2024-01-10','boolval':true",
                "'strval':'" + M + "B','numval':1,'boolval':false",
                "'strval':'x" + M + "c','numval':2,'dateval':'2024-03-01'" }) {
            assertEquals(0, status(rest("add", "{" + row + "}", "")));
        }
    }

    static Map rest(String op, String data, String extra) throws Exception {
        return rest(DS, op, data, extra);
    }

    static Map rest(String ds, String op, String data, String extra) throws Exception {
        // Every single quote becomes a double quote, so data values cannot contain a single quote.
        String body = ("{'dataSource':'" + ds + "','operationType':'" + op + "','data':" + data + extra + "}").replace('\'', '"');
        return parse(WebappServer.post(REST, "application/json", body).body);
    }

    static Map parse(String body) throws Exception {
        // 25 is the length of >>isc_JSONResponseStart>>, so the substring starts at the opening
        // brace.
        int start = body.indexOf(">>isc_JSONResponseStart>>") + 25, end = body.indexOf("//isc_JSONResponseEnd");
        return (Map) new ObjectMapper().readValue(body.substring(start, end), Map.class).get("response");
    }

    static int status(Map response) {
        return ((Number) response.get("status")).intValue();
    }

    static Map record(Map response) {
        Object data = response.get("data");
        // data may be a single map or a list. An empty list gives null, which is how the
        // missing-record checks test for it.
        return data instanceof List ? (((List) data).isEmpty() ? null : (Map) ((List) data).get(0)) : (Map) data;
    }

    static String adv(String criterion) throws Exception {
        return adv(M, criterion);
    }

    /** The strvals (marker removed) of the rows matching an advanced criterion and the marker. */
    static String adv(String marker, String criterion) throws Exception {
        // The criterion is joined by and with an iContains on the marker, and the result is sorted
        // by the full strval.
        Map r = rest("fetch", "{'_constructor':'AdvancedCriteria','operator':'and','criteria':[" + criterion
            + ",{'fieldName':'strval','operator':'iContains','value':'" + marker + "'}]}", ",'sortBy':'strval'");
        assertEquals(r.toString(), 0, status(r));
        List<String> names = new ArrayList<String>();
        // Removing the marker turns "x"+M+"c" into "xc". Uppercase sorts before lowercase, so the
        // order is [B, a, xc].
        for (Object o : (List) r.get("data")) names.add(((String) ((Map) o).get("strval")).replace(marker, ""));
        return names.toString();
    }

    @Test
    public void fetchSimpleCriteriaSortsAndPages() throws Exception {
        // The upper-cased marker still matches, so substring matching ignores case here. -numval
        // sorts 3, 2, 1. Rows 1 to 2 then give only the second row, numval 2, while totalRows
        // stays 3.
        Map r = parse(WebappServer.get(REST + "&_dataSource=" + DS + "&_operationType=fetch&_textMatchStyle=substring"
            + "&strval=" + M.toUpperCase() + "&_sortBy=-numval&_startRow=1&_endRow=2").body);
        assertEquals(3, ((Number) r.get("totalRows")).intValue());
        assertEquals(1, ((Number) r.get("startRow")).intValue());
        assertEquals(2, ((Number) r.get("endRow")).intValue());
        assertEquals(2, ((Number) record(r).get("numval")).intValue());
        assertEquals(1, ((List) r.get("data")).size());
    }

    @Test
    public void fetchAdvancedCriteriaOperators() throws Exception {
        assertEquals("[a]", adv("{'fieldName':'numval','operator':'equals','value':3}"));
        assertEquals("[B, xc]", adv("{'fieldName':'numval','operator':'notEqual','value':3}"));
        // contains is case-sensitive here: only the B row holds an uppercase B.
        assertEquals("[B]", adv("{'fieldName':'strval','operator':'contains','value':'B'}"));
        assertEquals("[B, a]", adv("{'fieldName':'strval','operator':'startsWith','value':'" + M + "'}"));
        assertEquals("[a, xc]", adv("{'fieldName':'numval','operator':'greaterThan','value':1}"));
        assertEquals("[B]", adv("{'fieldName':'numval','operator':'lessThan','value':2}"));
        assertEquals("[a, xc]", adv("{'fieldName':'numval','operator':'greaterOrEqual','value':2}"));
        assertEquals("[B, xc]", adv("{'fieldName':'numval','operator':'lessOrEqual','value':2}"));
        // between includes its end: xc's date 2024-03-01 equals the end value.
        assertEquals("[xc]", adv("{'fieldName':'dateval','operator':'between','start':'2024-02-01','end':'2024-03-01'}"));
        assertEquals("[B]", adv("{'fieldName':'dateval','operator':'isNull'}"));
        assertEquals("[a, xc]", adv("{'fieldName':'dateval','operator':'notNull'}"));
        assertEquals("[B, a]", adv("{'fieldName':'numval','operator':'inSet','value':[1,3]}"));
        // B matches through boolval false. a matches through not(numval < 3). xc has numval 2 and
        // no false boolval, so it is left out.
        assertEquals("[B, a]", adv("{'operator':'or','criteria':[{'fieldName':'boolval','operator':'equals','value':false},"
            + "{'operator':'not','criteria':[{'fieldName':'numval','operator':'lessThan','value':3}]}]}"));
    }

    @Test
    public void addUpdateRemoveByPrimaryKeyAreAudited() throws Exception {
        // The string '7' is stored as the number 7. The server fills pk, created and modified.
        Map added = record(rest("add", "{'strval':'" + Q + "new','numval':'7','timeval':'12:34:56'}", ""));
        Number pk = (Number) added.get("pk");
        assertNotNull(pk);
        assertEquals(7, ((Number) added.get("numval")).intValue());
        assertEquals("12:34:56", added.get("timeval"));
        assertNotNull(added.get("created"));
        assertNotNull(added.get("modified"));

        // An update carrying only pk and numval leaves strval and created unchanged.
        Map updated = record(rest("update", "{'pk':" + pk + ",'numval':8}", ""));
        assertEquals(8, ((Number) updated.get("numval")).intValue());
        assertEquals(Q + "new", updated.get("strval"));
        assertEquals(added.get("created"), updated.get("created"));

        // remove answers with the removed record. A fetch by the same pk afterwards finds nothing.
        assertEquals(Q + "new", record(rest("remove", "{'pk':" + pk + "}", "")).get("strval"));
        assertNull(record(rest("fetch", "{'pk':" + pk + "}", "")));

        // The audit DataSource keeps one revision per operation, so sorting by audit_revision
        // gives add, update, remove.
        Map audit = parse(WebappServer.get(REST + "&_dataSource=audit_" + DS + "&_operationType=fetch&pk=" + pk + "&_sortBy=audit_revision").body);
        List<String> types = new ArrayList<String>();
        for (Object o : (List) audit.get("data")) types.add((String) ((Map) o).get("audit_operationType"));
        assertEquals("[add, update, remove]", types.toString());
    }

    @Test
    public void includeFromFieldIsJoinedFromItsDataSource() throws Exception {
        List owners = (List) rest("fetch", "{'strval':'" + M + "'}", ",'textMatchStyle':'substring','sortBy':'strval'").get("data");
        // With the strval sort, index 0 is the B row and index 2 is the xc row.
        Object b = ((Map) owners.get(0)).get("pk"), xc = ((Map) owners.get(2)).get("pk");
        // The ownerName sent is ignored. It is filled from the owner row's strval.
        Map added = record(rest("shape", "add", "{'name':'" + Q + "s1','owner':" + xc + ",'ownerName':'ignored'}", ""));
        assertEquals("x" + M + "c", added.get("ownerName"));
        assertEquals(0, status(rest("shape", "add", "{'name':'" + Q + "s2','owner':" + b + "}", "")));
        assertEquals(0, status(rest("shape", "add", "{'name':'" + Q + "s3'}", "")));

        // Filtering on ownerName leaves out s3, which has no owner. Sorting puts M+"B" before
        // "x"+M+"c".
        Map r = rest("shape", "fetch", "{'_constructor':'AdvancedCriteria','operator':'and','criteria':[{'fieldName':'name',"
            + "'operator':'startsWith','value':'" + Q + "s'},{'fieldName':'ownerName','operator':'iContains','value':'" + M + "'}]}",
            ",'sortBy':'ownerName'");
        List<String> names = new ArrayList<String>();
        for (Object o : (List) r.get("data")) names.add(((Map) o).get("name") + "=" + ((Map) o).get("ownerName"));
        assertEquals("[" + Q + "s2=" + M + "B, " + Q + "s1=x" + M + "c]", names.toString());
        Map unowned = record(rest("shape", "fetch", "{'name':'" + Q + "s3'}", ""));
        assertNull(unowned.get("ownerName"));
    }

    @Test
    public void createStorageMakesTheTableFromTheFields() throws Exception {
        DataSource ds = DataSource.fromXML("<DataSource ID='storageTable' serverType='sql'><fields>"
            + "<field name='id' type='sequence' primaryKey='true'/><field name='when' type='datetime'/>"
            + "<field name='n' type='float'/></fields></DataSource>");
        assertTrue(ds instanceof SQLDataSource);
        // createStorage(true) makes a fresh empty table, which is why the first id is 1.
        // createStorage(false) leaves existing rows, and a second createStorage(true) empties the
        // table again.
        ds.createStorage(true);
        DSRequest add = new DSRequest(ds, "add");
        add.getValues().put("when", "2024-01-02T03:04:05");
        add.getValues().put("n", "1.5");
        Map stored = ds.execute(add).getRecord();
        assertEquals(1L, ((Number) stored.get("id")).longValue());
        assertEquals(1.5, ((Number) stored.get("n")).doubleValue(), 0);
        ds.createStorage(false);
        assertEquals(1, ds.execute(new DSRequest(ds, "fetch")).getRecords().size());
        ds.createStorage(true);
        assertEquals(0, ds.execute(new DSRequest(ds, "fetch")).getRecords().size());
    }

    static String idaCall(String... operations) throws Exception {
        String ops = "";
        // Each operation gets the same appID and operation name, and the operations are joined
        // with commas.
        for (String op : operations) ops += (ops.isEmpty() ? "" : ",") + "{'appID':'a','operation':'o','dataSource':'" + DS + "'," + op + "}";
        String t = "{'operations':[" + ops + "]}";
        return WebappServer.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1", "application/x-www-form-urlencoded",
            "_transaction=" + URLEncoder.encode(t.replace('\'', '"'), "UTF-8")).body;
    }

    @Test
    public void queueCommitsAllOrRollsBackAll() throws Exception {
        // The bogus date fails the update and rolls back the whole queue. The add reports status
        // -10 and its row is absent.
        String failed = idaCall("'operationType':'add','values':{'strval':'" + Q + "q1'}",
            "'operationType':'update','values':{'pk':1,'dateval':'bogus'}");
        assertTrue(failed, failed.matches("(?s).*\\[\\{\"status\":-10,.*\\{\"status\":-1,.*"));
        assertEquals("[]", adv(Q, "{'fieldName':'strval','operator':'equals','value':'" + Q + "q1'}"));

        // Two identical adds both commit, since nothing in the queue failed.
        String ok = idaCall("'operationType':'add','values':{'strval':'" + Q + "q2'}",
            "'operationType':'add','values':{'strval':'" + Q + "q2'}");
        assertFalse(ok, ok.contains("\"status\":-"));
        assertEquals("[q2, q2]", adv(Q, "{'fieldName':'strval','operator':'equals','value':'" + Q + "q2'}"));
    }

    @Test
    public void startSQLTransactionGivesTheQueueConnection() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("_transaction", "{\"operations\":[{\"appID\":\"a\",\"operation\":\"o\",\"dataSource\":\"" + DS
            + "\",\"operationType\":\"add\",\"values\":{\"strval\":\"" + Q + "t1\"}}]}");
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The proxy serves parameters and attributes from the two maps and fixes the query string
        // to an XHR RPC. Every other method returns false, 0 or null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class }, (p, m, a) -> {
                if (m.getName().equals("getParameter")) return params.get(a[0]);
                if (m.getName().equals("getQueryString")) return "isc_rpc=1&isc_xhr=1";
                if (m.getName().equals("getAttribute")) return attributes.get(a[0]);
                if (m.getName().equals("setAttribute")) attributes.put((String) a[0], a[1]);
                return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
            });
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletResponse.class }, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        // The constructor already reads the transaction, so getRequests holds the add right away.
        RPCManager rpc = new RPCManager(req, res, new StringWriter());
        DSRequest dsRequest = (DSRequest) rpc.getRequests().get(0);
        // The connection has autocommit off. Other connections cannot see the t0 insert until
        // processRPCTransaction commits the queue with t1 and closes the connection.
        Connection conn = rpc.startSQLTransaction(dsRequest);
        assertFalse(conn.getAutoCommit());
        PreparedStatement ps = conn.prepareStatement("INSERT INTO \"" + DS + "\" (\"strval\") VALUES (?)");
        ps.setString(1, Q + "t0");
        ps.executeUpdate();
        assertEquals("[]", adv(Q, "{'fieldName':'strval','operator':'startsWith','value':'" + Q + "t'}"));
        rpc.processRPCTransaction();
        assertTrue(conn.isClosed());
        assertEquals("[t0, t1]", adv(Q, "{'fieldName':'strval','operator':'startsWith','value':'" + Q + "t'}"));
    }

    @Test
    public void errorsAreFailures() throws Exception {
        // An unknown field fails in AdvancedCriteria, but in simple criteria it is ignored, which
        // is why the next fetch still finds the three base rows.
        Map unknown = rest("fetch", "{'_constructor':'AdvancedCriteria','operator':'and','criteria':[{'fieldName':'nosuch','operator':'equals','value':1}]}", "");
        assertEquals(-1, status(unknown));
        assertTrue(unknown.get("data").toString().contains("unknown field 'nosuch'"));
        assertEquals(3, ((List) rest("fetch", "{'nosuch':1,'strval':'" + M + "'}", ",'textMatchStyle':'substring'").get("data")).size());

        Map bogus = rest("fetch", "{'dateval':'bogus'}", "");
        assertEquals(-1, status(bogus));
        assertTrue(bogus.get("data").toString().contains("'bogus' of field 'dateval' is not a valid date"));

        // An update without the pk value fails instead of touching rows.
        Map noKey = rest("update", "{'strval':'x'}", "");
        assertEquals(-1, status(noKey));
        assertTrue(noKey.get("data").toString().contains("needs a value for the primary key field 'pk'"));
    }

    @Test
    public void wwwProductionSandboxesSQLTables() throws Exception {
        // The constructor is private and the two fields are static, hence reflection and set(null,
        // ...).
        java.lang.reflect.Constructor<PoolableDataSourceFactory> c = PoolableDataSourceFactory.class.getDeclaredConstructor();
        c.setAccessible(true);
        PoolableDataSourceFactory factory = c.newInstance();
        Field www = PoolableDataSourceFactory.class.getDeclaredField("wwwProduction"), keep = PoolableDataSourceFactory.class.getDeclaredField("doNotSandboxTables");
        www.setAccessible(true);
        keep.setAccessible(true);
        DataSource sql = DataSource.fromXML("<DataSource ID='sandboxed' serverConstructor='com.belvenix.sql.SQLDataSource'/>");
        // With wwwProduction set, validateObject rejects an SQL DataSource unless its ID is in
        // doNotSandboxTables. finally restores both statics.
        www.set(null, true);
        try {
            assertFalse(factory.validateObject("sandboxed", sql));
            ((List) keep.get(null)).add("sandboxed");
            assertTrue(factory.validateObject("sandboxed", sql));
        } finally {
            www.set(null, false);
            ((List) keep.get(null)).remove("sandboxed");
        }
    }
}
