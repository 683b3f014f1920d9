package com.belvenix.interfaces;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Loads optional implementations of the interfaces in this package: the first implementation of
 * <code>com.belvenix.interfaces.&lt;name&gt;</code> registered for java.util.ServiceLoader
 * (META-INF/services), or null when there is none.
 */
public class InterfaceProvider {

    public static Object load(String name) throws Exception {
        // The name is taken relative to this package, so an unknown name throws
        // ClassNotFoundException.
        Class type = Class.forName(InterfaceProvider.class.getPackage().getName() + "." + name);
        Iterator implementations = ServiceLoader.load(type).iterator();
        // When several implementations are registered, only the first one found is used.
        return implementations.hasNext() ? implementations.next() : null;
    }
}
