/*
 * eval looks up a script engine by name through a new ScriptEngineManager on each call. It copies
 * the bindings into that engine's scope and evaluates the script string. Subclasses pass a fixed
 * engine name to getEngine and the protected eval.
 */
package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Runs scripts in the JSR 223 engine named by <code>engineName</code>; subclasses fix the engine.
 */
public class ScriptXBase implements IScript {

    public Object eval(DataTypeMap data) throws Exception {
        return eval(getEngine((String)data.get("engineName")), data);
    }

    protected ScriptEngine getEngine(String engineName) throws Exception {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName(engineName);
        // An unregistered name gives a clear Exception naming the engine, instead of a
        // NullPointerException at eval time.
        if (engine == null) throw new Exception("Script engine '" + engineName + "' is not available.");
        return engine;
    }

    protected Object eval(ScriptEngine engine, DataTypeMap data) throws Exception {
        Map bindings = (Map)data.get("bindings");
        // Bindings go into the engine scope, so the script sees them as global variables.
        if (bindings != null) engine.getBindings(ScriptContext.ENGINE_SCOPE).putAll(bindings);
        return engine.eval((String)data.get("script"));
    }
}
