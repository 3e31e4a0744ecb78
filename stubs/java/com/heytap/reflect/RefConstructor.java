// Stand-in for the vendor reflection library's com.heytap.reflect.RefConstructor (no registry serves it).
package com.heytap.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** A target constructor bound by RefClass. */
public class RefConstructor<T> {
    private final Constructor<?> constructor;

    RefConstructor(Constructor<?> constructor) {
        this.constructor = constructor;
        constructor.setAccessible(true);
    }

    /** A new instance; the constructor's own exception is thrown as is. */
    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) throws Throwable {
        try {
            return (T) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Whether the arguments can be passed to these parameter types (primitives take their boxes). */
    static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            if (args[i] == null) {
                if (p.isPrimitive()) {
                    return false;
                }
            } else if (p.isPrimitive()) {
                if (java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(p, 1), 0).getClass()
                        != args[i].getClass()) {
                    return false;
                }
            } else if (!p.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
