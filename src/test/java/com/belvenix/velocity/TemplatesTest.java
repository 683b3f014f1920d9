/*
 * Sends JSON transactions to the IDACall servlet, aimed at the testSimpleCriteria data source, and
 * checks what its template-driven operation bindings do. The op helper builds one operation, rpc
 * wraps several into one queued transaction, form-encodes it and posts it with an optional session
 * cookie, and pk pulls the first primary key from a response. Rows stay in the shared table after
 * each test, so tests tag their rows with MARK and filter on it. One test calls Velocity directly
 * on a DSRequest rather than going over HTTP.
 */
package com.belvenix.velocity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebappServer;
import com.belvenix.datasource.DSRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The template operation bindings of shared/ds/testSimpleCriteria.ds.xml, through IDACall. */
public class TemplatesTest {

    /**
     * Unique for each run, so a fetch on this value sees only rows added in this run; its first
     * three characters are "t" and two digits.
     */
    static final String MARK = "t" + System.nanoTime();

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.start();
    }

    /**
     * body must be one or more complete JSON members, such as "values":{...}, with no trailing
     * comma, because it is spliced in just before the closing brace.
     */
    static String op(String type, String operationId, String body) {
        return "{\"appID\":\"builtinApplication\",\"operation\":\"" + operationId + "\",\"operationConfig\":"
            + "{\"dataSource\":\"testSimpleCriteria\",\"operationType\":\"" + type + "\"}," + body + "}";
    }

    /**
     * A null cookie sends the request with no session. The ops go in one transaction and run in
     * the order given.
     */
    static String rpc(String cookie, String... ops) throws Exception {
        String tx = "{\"transactionNum\":1,\"operations\":[" + String.join(",", ops) + "]}";
        return WebappServer.request("POST", "/isomorphic/IDACall?isc_rpc=1&isc_xhr=1", "application/x-www-form-urlencoded",
            "_transaction=" + URLEncoder.encode(tx, "UTF-8"), cookie).body;
    }

    /**
     * Finds only the first match, so in a response with several operations this is the first
     * operation's record.
     */
    static String pk(String body) {
        Matcher m = Pattern.compile("\"pk\":(\\d+)").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    static String fetchByPk(String pk) throws Exception {
        return rpc(null, op("fetch", "plain", "\"criteria\":{\"pk\":" + pk + "}"));
    }

    @Test
    public void criteriaTemplatesRestrictTheFetch() throws Exception {
        String past = "\"datetimeval\":\"2020-01-01T00:00:00\"";
        String row = "\"values\":{\"strval\":\"" + MARK + "\",\"boolval\":true,";
        // Only this row meets all three template conditions. Of the three rows added next, one has
        // the wrong ignoretms, one has numval 10 > 5, and one has a 2099 date.
        String match = pk(rpc(null, op("add", "plain", row + "\"ignoretms\":\"" + MARK + "\",\"numval\":1," + past + "}")));
        rpc(null, op("add", "plain", row + "\"ignoretms\":\"other\",\"numval\":1," + past + "}"),
            op("add", "plain", row + "\"ignoretms\":\"" + MARK + "\",\"numval\":10," + past + "}"),
            op("add", "plain", row + "\"ignoretms\":\"" + MARK + "\",\"numval\":1,\"datetimeval\":\"2099-01-01T00:00:00\"}"));

        // ignoretms = $criteria.strval, numval <= $values.maxNum, datetimeval < $currentDate; the
        // boolval criterion has no value and is skipped
        String body = rpc(null, op("fetch", "templated", "\"criteria\":{\"strval\":\"" + MARK + "\"},\"values\":{\"maxNum\":5}"));
        assertTrue(body, body.contains("\"status\":0"));
        assertTrue(body, body.contains("\"totalRows\":1,") && body.contains("\"pk\":" + match + ","));
    }

    @Test
    public void sessionAttributeRestrictsTheFetch() throws Exception {
        String mark = MARK + "s";
        String pk = pk(rpc(null, op("add", "plain", "\"values\":{\"strval\":\"admin\",\"ignoretms\":\"" + mark + "\"}")));
        String mine = op("fetch", "mine", "\"criteria\":{\"ignoretms\":\"" + mark + "\"}");
        // With no logged-in session the binding's session value gives no match, so 0 rows come
        // back.
        assertTrue(rpc(null, mine).contains("\"totalRows\":0,"));

        WebappServer.Response login = WebappServer.post("/isomorphic/login/iscAuth/login.html",
            "application/x-www-form-urlencoded", "username=admin&password=secret");
        String cookie = null;
        // Keeps only the name=value part before the first ';' so it can be sent back as a Cookie
        // header.
        for (String c : login.headers.get("Set-Cookie")) {
            if (c.startsWith("JSESSIONID=")) cookie = c.substring(0, c.indexOf(';'));
        }
        String body = rpc(cookie, mine);
        assertTrue(body, body.contains("\"totalRows\":1,") && body.contains("\"pk\":" + pk + ","));
    }

    @Test
    public void valuesTemplatesAreSetOnAddAndErrorsFailTheRequest() throws Exception {
        String body = rpc(null, op("add", "templated", "\"values\":{\"strval\":\"" + MARK + "\"}"));
        // The template stores the first three characters of strval, so a MARK of "t123…" is stored
        // as "t12".
        assertTrue(body, body.contains("\"ignoretms\":\"" + MARK.substring(0, 3) + "\""));
        String stored = fetchByPk(pk(body));
        assertTrue(stored, stored.contains("\"ignoretms\":\"" + MARK.substring(0, 3) + "\""));
        // The template also fills datetimeval, so the stored row is not null there.
        assertFalse(stored, stored.contains("\"datetimeval\":null"));

        // $values.strval.substring(0, 3) throws for a two-letter value
        String count = rpc(null, op("fetch", "plain", "\"criteria\":{\"strval\":\"ab\"}")).replaceAll("(?s).*\"totalRows\":(\\d+).*", "$1");
        body = rpc(null, op("add", "templated", "\"values\":{\"strval\":\"ab\"}"));
        assertTrue(body, body.contains("\"status\":-1") && body.contains("MethodInvocationException"));
        assertTrue(rpc(null, op("fetch", "plain", "\"criteria\":{\"strval\":\"ab\"}")).contains("\"totalRows\":" + count + ","));
    }

    @Test
    public void updateSeesStoredAndEditedRecord() throws Exception {
        // the template asks containsKey of the stored record and of the still untouched edited record
        String pk = pk(rpc(null, op("add", "plain", "\"values\":{\"strval\":\"old\",\"numval\":7}")));
        String body = rpc(null, op("update", "templated", "\"criteria\":{\"pk\":" + pk + "},\"values\":{\"pk\":" + pk + ",\"strval\":\"new\"}"));
        // The 7 comes from the stored record, because the edit sent only pk and strval.
        assertTrue(body, body.contains("\"ignoretms\":\"was old, now new 7\""));
        assertTrue(fetchByPk(pk).contains("\"ignoretms\":\"was old, now new 7\""));
    }

    @Test
    public void storedRecordOfAMissingKeyIsEmpty() throws Exception {
        // No row has pk -5, so the stored record is empty while the edited record holds the sent
        // values.
        DSRequest req = new DSRequest("testSimpleCriteria", "update");
        Map values = new HashMap();
        values.put("pk", Long.valueOf(-5));
        values.put("strval", "x");
        req.setValues(values);
        Map context = Velocity.getStandardContextMap(req);
        // $! prints nothing for a null strval. isEmpty is true and recordExists is false for the
        // missing row, and strval x comes from the edited values.
        assertEquals("[|true|false|x]", Velocity.evaluate(
            "[$!storedRecord.strval|$storedRecord.isEmpty()|$storedRecord.recordExists()|$editedRecord.strval]", context));
        // Called after evaluation, once the request's resources are no longer needed.
        req.freeResources();
    }

    @Test
    public void laterOperationUsesAnEarlierResponseOfTheQueue() throws Exception {
        String body = rpc(null, op("add", "plain", "\"values\":{\"strval\":\"parent\"}"),
            op("add", "afterAdd", "\"values\":{\"strval\":\"child\"}"));
        String parent = pk(body);
        // The child's numval must equal the parent pk, which the afterAdd template took from the
        // first response in the same queue.
        Matcher child = Pattern.compile("\"pk\":(\\d+),\"strval\":\"child\",\"numval\":(\\d+),").matcher(body);
        assertTrue(body, child.find() && child.group(2).equals(parent));
        assertTrue(fetchByPk(child.group(1)).contains("\"numval\":" + parent + ","));
    }
}
