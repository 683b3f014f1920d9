/*
 * eval opens a connection to Rserve, turns each binding into an R value with toR and assigns it,
 * then evaluates the script text inside R's try(). An R error is rethrown as an Exception.
 * Otherwise the result is turned back into Java objects by toJava. The connection is closed
 * whether or not the script succeeds. toR and toJava recurse through nested lists, so a binding or
 * result can be a tree of Lists and Maps.
 */
package com.belvenix.scripting;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPGenericVector;
import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPNull;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

/**
 * Runs R scripts on the Rserve server at config <code>scripting.r.host</code> and
 * <code>scripting.r.port</code> (default localhost:6311), one connection (a fresh R session)
 * per script.  Bindings that have an R form (strings, numbers, booleans, Lists and Maps of these)
 * become global R variables; the value of the last expression comes back as Java objects.
 */
public class ScriptR extends Base implements IScript {

    private static Logger log = new Logger(ScriptR.class.getName());

    public Object eval(DataTypeMap data) throws Exception {
        String host = config.getString("scripting.r.host", "localhost");
        int port = config.getInt("scripting.r.port", 6311);
        RConnection connection;
        try {
            // The connection is opened before the try/finally, so close is only reached once a
            // connection exists.
            connection = new RConnection(host, port);
        } catch (RserveException e) {
            // The RserveException becomes a plain Exception whose message names the host and port
            // that were tried.
            throw new Exception("Can't reach the Rserve server at " + host + ":" + port + ": " + e.getMessage());
        }
        try {
            Map bindings = (Map)data.get("bindings");
            if (bindings != null) {
                for (Iterator i = bindings.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    REXP value = toR(entry.getValue());
                    // A value toR cannot convert is skipped with a debug log rather than failing
                    // the script, so the R code sees that variable as undefined.
                    if (value == null) log.debug("Binding " + entry.getKey() + " has no R form - not passed to R");
                    else connection.assign((String)entry.getKey(), value);
                }
            }
            // The script is passed as an R variable and parsed inside R, so its text needs no
            // quoting or escaping within the eval string below.
            connection.assign(".script", (String)data.get("script"));
            // With silent=TRUE, try() turns an R error into a value of class "try-error" holding
            // the message, instead of an Rserve exception.
            REXP result = connection.eval("try(eval(parse(text=.script)), silent=TRUE)");
            // The try-error value's string is the R error message; trim drops its trailing
            // newline.
            if (result.inherits("try-error")) throw new Exception("R error: " + result.asString().trim());
            return toJava(result);
        } finally {
            // Closing ends this R session, so nothing assigned or defined by the script carries
            // over to the next eval.
            connection.close();
        }
    }

    /**
     * Returns null when the value, or anything nested in it, has no R form. Integer, Short and
     * Byte become R integers. Every other Number becomes an R double, so a Long 5 arrives in R as
     * 5.0.
     */
    private REXP toR(Object value) {
        // Java null becomes R NULL, so a null binding is still assigned.
        if (value == null) return new REXPNull();
        if (value instanceof String) return new REXPString((String)value);
        if (value instanceof Boolean) return new REXPLogical(((Boolean)value).booleanValue());
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return new REXPInteger(((Number)value).intValue());
        if (value instanceof Number) return new REXPDouble(((Number)value).doubleValue());
        if (value instanceof List) {
            RList list = new RList();
            for (Iterator i = ((List)value).iterator(); i.hasNext();) {
                REXP item = toR(i.next());
                // One unconvertible element makes the whole list unconvertible, so the caller
                // skips the binding instead of passing a partial list.
                if (item == null) return null;
                list.add(item);
            }
            return new REXPGenericVector(list);
        }
        if (value instanceof Map) {
            RList list = new RList();
            for (Iterator i = ((Map)value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                REXP item = toR(entry.getValue());
                if (item == null) return null;
                // Keys become R names through String.valueOf, so an Integer key 1 becomes the name
                // "1".
                list.put(String.valueOf(entry.getKey()), item);
            }
            return new REXPGenericVector(list);
        }
        return null;
    }

    /** Vectors of length 1 become single values, longer ones Lists; named lists become Maps. */
    private Object toJava(REXP value) throws Exception {
        // R NULL, and a missing result, come back as Java null.
        if (value == null || value.isNull()) return null;
        if (value.isList()) {
            RList list = value.asList();
            // A named list keeps R's element order in a LinkedHashMap: list(a=1, b="x") gives
            // {a=1.0, b="x"}, because R stores the literal 1 as a double.
            if (list.isNamed()) {
                Map map = new LinkedHashMap();
                for (int i = 0; i < list.size(); i++) map.put(list.keyAt(i), toJava(list.at(i)));
                return map;
            }
            List result = new ArrayList();
            for (int i = 0; i < list.size(); i++) result.add(toJava(list.at(i)));
            return result;
        }
        // Atomic vectors are gathered element by element into values, and an NA element becomes
        // null.
        List values = new ArrayList();
        if (value.isString()) {
            String[] strings = value.asStrings();
            for (int i = 0; i < strings.length; i++) values.add(strings[i]);
        } else if (value.isLogical()) {
            // The isTRUE and isNA arrays line up by index with the vector's elements.
            boolean[] isTrue = ((REXPLogical)value).isTRUE(), isNA = value.isNA();
            for (int i = 0; i < isTrue.length; i++) values.add(isNA[i] ? null : Boolean.valueOf(isTrue[i]));
        } else if (value.isInteger()) {
            int[] ints = value.asIntegers();
            boolean[] isNA = value.isNA();
            for (int i = 0; i < ints.length; i++) values.add(isNA[i] ? null : Integer.valueOf(ints[i]));
        } else if (value.isNumeric()) {
            double[] doubles = value.asDoubles();
            boolean[] isNA = value.isNA();
            for (int i = 0; i < doubles.length; i++) values.add(isNA[i] ? null : Double.valueOf(doubles[i]));
        } else {
            // Any other kind of R value, such as a function or environment, is rejected with an
            // Exception.
            throw new Exception("R value of type " + value.getClass().getSimpleName() + " can't be returned");
        }
        // Only a length-1 vector is unwrapped: 5 gives 5.0 and c(1, 2) gives [1.0, 2.0], while an
        // empty vector gives an empty List.
        return values.size() == 1 ? values.get(0) : values;
    }
}
