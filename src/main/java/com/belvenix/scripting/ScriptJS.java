/*
 * Runs the "script" entry as JavaScript in the JSR 223 engine named "nashorn".
 */
package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

public class ScriptJS extends ScriptXBase {

    public Object eval(DataTypeMap data) throws Exception {
        return eval(getEngine("nashorn"), data);
    }
}
