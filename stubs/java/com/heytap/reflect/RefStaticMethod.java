// Stand-in for the vendor reflection library's com.heytap.reflect.RefStaticMethod (no registry serves it).
package com.heytap.reflect;

import java.lang.reflect.Method;
import java.util.List;

/** A static target method bound by RefClass. */
public class RefStaticMethod<T> {
    private final RefMethod<T> method;

    RefStaticMethod(List<Method> methods) {
        this.method = new RefMethod<>(methods);
    }

    public T callWithException(Object... args) throws Throwable {
        return method.callWithException(null, args);
    }
}
