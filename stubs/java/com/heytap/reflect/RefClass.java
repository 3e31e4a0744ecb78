// Stand-in for the vendor reflection library's com.heytap.reflect.RefClass (no registry serves it).
package com.heytap.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds a holder class's static RefMethod, RefStaticMethod, RefObject and RefConstructor fields
 * to the members of a target class: by the field's name, or by its @MethodName (name and exact
 * parameter types). A field whose member the target lacks stays null.
 */
public final class RefClass {
    private RefClass() {
    }

    /** Loads the target by name; a missing class throws, so the holder fails to initialise. */
    public static Class<?> load(Class<?> holder, String className) {
        try {
            return load(holder, Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + className, e);
        }
    }

    public static Class<?> load(Class<?> holder, Class<?> target) {
        for (Field field : holder.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object ref = bind(field, target);
            if (ref != null) {
                try {
                    field.setAccessible(true);
                    field.set(null, ref);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return target;
    }

    private static Object bind(Field field, Class<?> target) {
        Class<?> type = field.getType();
        MethodName named = field.getAnnotation(MethodName.class);
        String name = named != null && !named.name().isEmpty() ? named.name() : field.getName();
        try {
            if (type == RefMethod.class || type == RefStaticMethod.class) {
                List<Method> methods = new ArrayList<>();
                if (named != null) {
                    methods.add(findMethod(target, name, named.params()));
                } else {
                    for (Class<?> c = target; c != null; c = c.getSuperclass()) {
                        for (Method m : c.getDeclaredMethods()) {
                            if (m.getName().equals(name)) {
                                methods.add(m);
                            }
                        }
                    }
                }
                if (methods.isEmpty()) {
                    return null;
                }
                return type == RefMethod.class ? new RefMethod<>(methods) : new RefStaticMethod<>(methods);
            } else if (type == RefObject.class) {
                for (Class<?> c = target; c != null; c = c.getSuperclass()) {
                    try {
                        return new RefObject<>(c.getDeclaredField(name));
                    } catch (NoSuchFieldException e) {
                        // look in the superclass
                    }
                }
                return null;
            } else if (type == RefConstructor.class) {
                Constructor<?> constructor = named != null
                        ? target.getDeclaredConstructor(named.params())
                        : target.getDeclaredConstructors()[0];
                return new RefConstructor<>(constructor);
            }
        } catch (NoSuchMethodException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return null;
    }

    private static Method findMethod(Class<?> target, String name, Class<?>[] params)
            throws NoSuchMethodException {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }
}
