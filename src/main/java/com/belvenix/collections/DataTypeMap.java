/*
 * Wraps a Map and reads its values as String, int, boolean or List, converting string forms on the
 * fly. Missing keys give the caller's default. Parse failures fall back to the default too, except
 * in getList, which always splits a non-List value.
 */
package com.belvenix.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.collections.map.AbstractMapDecorator;

/**
 * A Map with typed getters. It decorates the Map it is given: reads and writes go through to it.
 */
public class DataTypeMap extends AbstractMapDecorator {

    public DataTypeMap() {
        this(new HashMap());
    }

    public DataTypeMap(Map map) {
        super(map);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        // A Number is truncated rather than parsed, e.g. 3.9 gives 3.
        if (value instanceof Number) return ((Number)value).intValue();
        try {
            // The text is trimmed first, so " 42 " gives 42; "4.5" or "abc" throw
            // NumberFormatException and the default is returned.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The cast picks the Boolean overload, so a missing or blank value can be told apart from
        // an explicit false.
        Boolean value = getBoolean(key, (Boolean)null);
        return value == null ? defaultValue : value.booleanValue();
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean)value;
        String s = value.toString().trim();
        if (s.length() == 0) return defaultValue;
        // Only "true" and "yes" (any case) and "1" are true. Any other non-blank text, e.g. "no"
        // or "on", gives false rather than the default.
        return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"));
    }

    /**
     * A List value as is; a String value split on commas (blank entries dropped).
     */
    public List getList(String key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof List) return (List)value;
        List list = new ArrayList();
        // For example "a, ,b" gives [a, b], and an empty string gives an empty list rather than
        // the default.
        StringTokenizer st = new StringTokenizer(value.toString(), ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() > 0) list.add(token);
        }
        return list;
    }
}
