// Stand-in for the vendor reflection library's com.heytap.reflect.MethodName (no registry serves it).
package com.heytap.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a holder field: the target member's name (empty: the field's name) and its exact parameter
 * types, which pick one overload or constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodName {
    String name() default "";

    Class<?>[] params();
}
