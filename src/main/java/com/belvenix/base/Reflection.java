package com.belvenix.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Loading and creating classes by name, and unwrapping the exceptions reflection wraps.
 */
public class Reflection {

    /**
     * Loads the class through the thread's context class loader (the webapp's), falling back to
     * the loader of this class.
     */
    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // true initializes the class. A failing static initializer surfaces as
                // ExceptionInInitializerError, which getRealTargetException unwraps.
                return Class.forName(className, true, loader);
            } catch (ClassNotFoundException e) {
                // not visible there - try our own loader
            }
        }
        // Class.forName with one argument uses the loader of Reflection itself.
        return Class.forName(className);
    }

    /**
     * A new instance made with the class's no-argument constructor.
     */
    public static Object instantiateClass(String className) throws Exception {
        try {
            return classForName(className).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable target = getRealTargetException(e);
            // Rethrows what the constructor itself threw. A cause that is an Error leaves the
            // wrapper in place.
            if (target instanceof Exception) throw (Exception)target;
            throw e;
        }
    }

    /**
     * The exception thrown by the invoked code itself, unwrapping InvocationTargetException,
     * UndeclaredThrowableException and ExceptionInInitializerError layers.
     */
    public static Throwable getRealTargetException(Throwable t) {
        // A null argument gives null back.
        while (t != null) {
            Throwable cause = null;
            if (t instanceof InvocationTargetException) {
                cause = ((InvocationTargetException)t).getTargetException();
            } else if (t instanceof UndeclaredThrowableException) {
                cause = ((UndeclaredThrowableException)t).getUndeclaredThrowable();
            } else if (t instanceof ExceptionInInitializerError) {
                cause = ((ExceptionInInitializerError)t).getException();
            }
            // The walk stops at a Throwable that wraps nothing, or whose wrapped cause is null.
            if (cause == null) return t;
            t = cause;
        }
        return t;
    }
}
