// Stand-in for the vendor reflection library's com.heytap.reflect.RefObject (no registry serves it).
package com.heytap.reflect;

import java.lang.reflect.Field;

/** A target field bound by RefClass, read and written on a receiver (null for a static field). */
public class RefObject<T> {
    private final Field field;

    RefObject(Field field) {
        this.field = field;
        field.setAccessible(true);
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        try {
            return (T) field.get(receiver);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(Object receiver, T value) {
        try {
            field.set(receiver, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
