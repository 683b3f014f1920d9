/*
 * Evaluates scripts through Scripting.evalServerScript for Groovy, JavaScript, Java source,
 * another JSR-223 engine by name, and R through Rserve. It also checks the errors for unknown or
 * missing engines. eval packs the engine name, the script and optional bindings into a DataTypeMap
 * and returns the data of the response.
 */
package com.belvenix.scripting;

import static org.junit.Assert.*;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.rpc.Scripting;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;

public class ScriptingTest {

    static Object eval(String engine, String script, Map bindings) throws Exception {
        DataTypeMap data = new DataTypeMap();
        data.put("engineName", engine);
        data.put("script", script);
        // The bindings key is left out when null, so scripts run without variables.
        if (bindings != null) data.put("bindings", bindings);
        return Scripting.evalServerScript(data).getData();
    }

    @Test
    public void groovyReadsBindings() throws Exception {
        assertEquals(3, eval("groovy", "1+2", null));
        Map bindings = new HashMap();
        bindings.put("a", 40);
        bindings.put("b", "!");
        // "groovy" and "Groovy" reach the same engine, so engine names are matched regardless of
        // case.
        assertEquals("42!", eval("Groovy", "(a + 2) + b", bindings));
    }

    @Test
    public void javaScript() throws Exception {
        // The result is compared through intValue, so any Number type the engine returns will
        // pass.
        assertEquals(3, ((Number)eval("javascript", "1+2", null)).intValue());
        Map bindings = new HashMap();
        bindings.put("name", "js");
        assertEquals("hi js", eval("js", "'hi ' + name", bindings));
    }

    @Test
    public void java() throws Exception {
        // The Java source defines a class whose get() result is the script's result. Bindings are
        // assigned to public fields of the same name, as with n.
        assertEquals(3, eval("java", "public class Sum { public Object get() { return 1 + 2; } }", null));
        Map bindings = new HashMap();
        bindings.put("n", 4);
        assertEquals(5, eval("java", "public class Inc { public Integer n; public Object get() { return n + 1; } }", bindings));
    }

    @Test
    public void otherJsr223EngineByName() throws Exception {
        assertEquals(3, ((Number)eval("nashorn", "1+2", null)).intValue());
    }

    @Test
    public void r() throws Exception {
        boolean rserve;
        // Probes port 6311 with a 2-second timeout. When nothing answers, Assume skips the test
        // instead of failing it.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("localhost", 6311), 2000);
            rserve = true;
        } catch (Exception e) {
            rserve = false;
        }
        Assume.assumeTrue("no Rserve on localhost:6311", rserve);
        assertEquals(3.0, eval("R", "1+2", null));
        Map bindings = new HashMap();
        bindings.put("x", 2);
        bindings.put("s", "ab");
        // The R integers 3L and 4L come back as a List of Integer.
        assertEquals(List.of(3, 4), eval("rengine", "y <- x + 1L\nc(y, nchar(s) + 2L)", bindings));
        try {
            eval("r", "stop('boom')", null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("boom"));
        }
    }

    @Test
    public void unknownOrMissingEngine() throws Exception {
        // null and a blank name share one fixed message, while an unknown name appears in its
        // error message.
        for (String engine : new String[] {"cobol", " ", null}) {
            try {
                eval(engine, "1", null);
                fail(engine);
            } catch (Exception e) {
                if (engine == null || engine.trim().isEmpty()) assertEquals("Script language is not defined.", e.getMessage());
                else assertTrue(e.getMessage(), e.getMessage().contains("cobol"));
            }
        }
    }
}
