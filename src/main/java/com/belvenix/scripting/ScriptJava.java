package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

/**
 * Java source run by the JSR 223 engine "java": the script is a class whose result is the value
 * of its <code>get()</code> (Supplier), or of its only public no-argument method; bindings are
 * set into the public fields of the same names.
 */
public class ScriptJava extends ScriptXBase {

    public Object eval(DataTypeMap data) throws Exception {
        // Throws when no JSR 223 engine is registered under the name java.
        return eval(getEngine("java"), data);
    }
}
