/*
 * Evaluates the "script" entry as Groovy in a new GroovyShell, with the optional "bindings" Map as
 * its variables.
 */
package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.Map;

public class ScriptGroovy implements IScript {

    public Object eval(DataTypeMap data) throws Exception {
        Map bindings = (Map)data.get("bindings");
        // Without a bindings entry, the script starts with an empty Binding.
        Binding binding = bindings == null ? new Binding() : new Binding(bindings);
        return new GroovyShell(binding).evaluate((String)data.get("script"));
    }
}
