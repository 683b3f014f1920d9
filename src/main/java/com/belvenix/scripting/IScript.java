package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

/**
 * A server-side script engine.  <code>eval</code> runs the <code>script</code> of the given
 * request data with its <code>bindings</code> (a Map of variable names to values) and returns
 * the script's value.
 */
public interface IScript {

    /**
     * Returns the script's value; script errors surface as thrown exceptions.
     */
    Object eval(DataTypeMap data) throws Exception;
}
