/*
 * Calls builtin RPC methods through the IDACall endpoint: script evaluation, engine listing,
 * refusals and dev-console bindings. It also checks that the webapp's startup init script ran.
 * call posts a one-operation transaction and returns the JSON found between the response markers.
 */
package com.belvenix.rpc;

import static org.junit.Assert.*;

import com.belvenix.WebappServer;
import com.belvenix.base.Config;
import com.belvenix.interfaces.ISpringBeanFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.servlet.ServletContext;

import org.junit.Test;

/** The builtin RPCs (com.belvenix.rpc.Scripting) through the IDACall endpoint. */
public class BuiltinRPCTest {

    /** Registered in META-INF/services, so InterfaceProvider finds it. */
    public static class BeanFactory implements ISpringBeanFactory {
        /**
         * Returns a string containing the context path, so the test can see that the beanFactory
         * binding came from here; the root context gives "beans of ".
         */
        public Object getBeanFactory(ServletContext servletContext) {
            return "beans of " + servletContext.getContextPath();
        }
    }

    /** Sends one builtin call and returns the JSON response list of the transaction. */
    static String call(String methodName, String argumentsJson) throws Exception {
        // methodName and argumentsJson are spliced in raw, so argumentsJson must already be a JSON
        // array.
        String transaction = "{\"transactionNum\":1,\"operations\":[{\"methodName\":\"" + methodName
                + "\",\"arguments\":" + argumentsJson + "}]}";
        WebappServer.Response r = WebappServer.post("/isomorphic/IDACall?isc_rpc=1", "application/x-www-form-urlencoded",
                "_transaction=" + URLEncoder.encode(transaction, StandardCharsets.UTF_8));
        assertEquals(r.body, 200, r.status);
        // The JSON sits between the start marker and RPCManager.structuredRPCEnd; the end marker
        // must follow the start marker.
        int start = r.body.indexOf("isc_RPCResponseStart-->"), end = r.body.indexOf(RPCManager.structuredRPCEnd);
        assertTrue(r.body, start >= 0 && end > start);
        return r.body.substring(start + "isc_RPCResponseStart-->".length(), end);
    }

    static String eval(String engine, String script) throws Exception {
        // The script is placed inside a JSON string without escaping, so the scripts passed here
        // use single quotes.
        return call("evalServerScript", "[{\"engineName\":\"" + engine + "\",\"script\":\"" + script + "\"}]");
    }

    @Test
    public void evaluatesScriptsAndListsEngines() throws Exception {
        assertEquals("[{\"data\":3,\"status\":0}]", eval("groovy", "1+2"));
        // Bindings become script variables: with x = 21, x*2 gives 42.
        assertEquals("[{\"data\":42,\"status\":0}]", call("evalGroovyScript", "[{\"script\":\"x*2\",\"bindings\":{\"x\":21}}]"));
        String engines = call("getAvailableScriptEngines", "[]");
        assertTrue(engines, engines.contains("\"groovy\":\"Groovy\"") && engines.contains("\"nashorn\":\"ECMAScript\"")
                && engines.contains("\"Java\":\"Java\"") && engines.contains("\"r\":\"R\""));
    }

    @Test
    public void failures() throws Exception {
        // public static in Scripting, but not listed in RPCManager.enabledBuiltinMethods
        assertEquals("[{\"data\":\"Builtin RPC method getScript is not enabled\",\"status\":-1}]", call("getScript", "[\"groovy\"]"));
        // The thrown exception's message becomes the data, with status -1.
        assertEquals("[{\"data\":\"boom\",\"status\":-1}]", eval("groovy", "throw new RuntimeException('boom')"));
        assertEquals("[{\"data\":\"Script engine 'cobol' is not available.\",\"status\":-1}]", eval("cobol", "1"));
    }

    @Test
    public void devConsoleBindings() throws Exception {
        // The script returns a list showing which variables the dev console binds.
        String script = "[request.requestURI, response != null, servletContext != null, requestContext != null, "
                + "log.getClass().name, beanFactory, applicationContext]";
        assertEquals("[{\"data\":[\"/isomorphic/IDACall\",true,true,true,\"com.belvenix.log.Logger\",\"beans of \",\"beans of \"],\"status\":0}]",
                call("devConsoleEvalServerScript", "[{\"engineName\":\"groovy\",\"script\":\"" + script + "\"}]"));
        // With full Java reflection off for nashorn, request and log are not bound; the key is
        // removed afterwards.
        String key = "scripting.nashorn.supportsFullJavaReflection";
        Config.getGlobal().put(key, "false");
        try {
            assertEquals("[{\"data\":\"undefined undefined\",\"status\":0}]", call("devConsoleEvalServerScript",
                    "[{\"engineName\":\"nashorn\",\"script\":\"typeof request + ' ' + typeof log\"}]"));
        } finally {
            Config.getGlobal().remove(key);
        }
    }

    @Test
    public void initScriptRanAtStartup() throws Exception {
        WebappServer.start();
        Config config = Config.getGlobal();
        try (Connection c = DriverManager.getConnection(config.getString("sql.sample.url"), config.getString("sql.sample.user"), "")) {
            // Counts the rows that the init script inserted with createdBy 'init', of which three
            // are expected.
            ResultSet rows = c.createStatement().executeQuery("SELECT COUNT(*) FROM \"testSimpleCriteria\" WHERE \"createdBy\" = 'init'");
            rows.next();
            assertEquals("rows added by WEB-INF/init.groovy", 3, rows.getInt(1));
        }
    }
}
