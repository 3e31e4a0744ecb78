// Stand-in for the vendor reflection library's com.heytap.reflect.RefMethod (no registry serves it).
package com.heytap.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/** A target method bound by RefClass; among same-named overloads the one the arguments fit is called. */
public class RefMethod<T> {
    private final List<Method> methods;

    RefMethod(List<Method> methods) {
        this.methods = methods;
        for (Method m : methods) {
            m.setAccessible(true);
        }
    }

    /** Calls on the receiver (null for a static method); the method's own exception is thrown as is. */
    @SuppressWarnings("unchecked")
    public T callWithException(Object receiver, Object... args) throws Throwable {
        Method method = pick(args);
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private Method pick(Object[] args) {
        for (Method m : methods) {
            if (RefConstructor.fits(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return methods.get(0);
    }
}
