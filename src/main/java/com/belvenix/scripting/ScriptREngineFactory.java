/*
 * Makes R available through javax.script, with every evaluation handed to ScriptR. The engine
 * merges the context's global and engine bindings into one Map. It puts that Map and the script
 * into a DataTypeMap, runs a new ScriptR on it, and wraps any failure in a ScriptException. The
 * Reader form reads the whole script into a String and delegates to the String form. Engines hold
 * no state of their own beyond their context.
 */
package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.util.IOUtil;

import java.io.Reader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * Registers R (run on the Rserve server by {@link ScriptR}) as a JSR 223 engine, so that it is
 * found and listed with the other script engines.
 */
public class ScriptREngineFactory implements ScriptEngineFactory {

    public String getEngineName() { return "r"; }
    public String getEngineVersion() { return "1.0"; }
    public List getExtensions() { return Arrays.asList(new String[] {"R", "r"}); }
    public List getMimeTypes() { return Arrays.asList(new String[] {"text/x-r"}); }
    public List getNames() { return Arrays.asList(new String[] {"r", "rengine", "R"}); }
    public String getLanguageName() { return "R"; }
    public String getLanguageVersion() { return "R"; }

    /**
     * NAME and ENGINE both give "r". Any key not listed here gives null.
     */
    public Object getParameter(String key) {
        if (ScriptEngine.NAME.equals(key)) return getEngineName();
        if (ScriptEngine.ENGINE.equals(key)) return getEngineName();
        if (ScriptEngine.ENGINE_VERSION.equals(key)) return getEngineVersion();
        if (ScriptEngine.LANGUAGE.equals(key)) return getLanguageName();
        if (ScriptEngine.LANGUAGE_VERSION.equals(key)) return getLanguageVersion();
        return null;
    }

    /**
     * The object becomes the first argument of an ordinary function call: ("x", "f", "a", "b")
     * gives "f(x, a, b)".
     */
    public String getMethodCallSyntax(String obj, String m, String... args) {
        StringBuilder call = new StringBuilder(m).append("(").append(obj);
        for (int i = 0; i < args.length; i++) call.append(", ").append(args[i]);
        return call.append(")").toString();
    }

    public String getOutputStatement(String toDisplay) {
        return "print(" + toDisplay + ")";
    }

    /**
     * Statements are joined with newlines, so ("a <- 1", "a") gives "a <- 1\na".
     */
    public String getProgram(String... statements) {
        return String.join("\n", statements);
    }

    /**
     * Each call returns a new engine bound to this factory.
     */
    public ScriptEngine getScriptEngine() {
        return new AbstractScriptEngine() {
            public Object eval(String script, ScriptContext context) throws ScriptException {
                Map bindings = new HashMap();
                Bindings global = context.getBindings(ScriptContext.GLOBAL_SCOPE);
                // The global scope may be absent. The engine scope is copied second, so its values
                // win over global ones of the same name.
                if (global != null) bindings.putAll(global);
                bindings.putAll(context.getBindings(ScriptContext.ENGINE_SCOPE));
                DataTypeMap data = new DataTypeMap();
                data.put("script", script);
                data.put("bindings", bindings);
                try {
                    // Each eval goes through a new ScriptR and so a new Rserve session, and R
                    // variables made by one eval are not seen by the next.
                    return new ScriptR().eval(data);
                } catch (Exception e) {
                    // Connection failures, R errors and conversion errors all surface as a
                    // ScriptException with the original as its cause.
                    throw new ScriptException(e);
                }
            }

            public Object eval(Reader reader, ScriptContext context) throws ScriptException {
                StringWriter script = new StringWriter();
                try {
                    // The whole Reader is copied into memory before the script runs.
                    IOUtil.copyCharacterStreams(reader, script);
                } catch (Exception e) {
                    throw new ScriptException(e);
                }
                return eval(script.toString(), context);
            }

            public Bindings createBindings() {
                return new SimpleBindings();
            }

            public ScriptEngineFactory getFactory() {
                return ScriptREngineFactory.this;
            }
        };
    }
}
