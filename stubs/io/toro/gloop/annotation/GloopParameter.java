// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GloopParameter {
    String name() default "";
    String value() default "";
    boolean allowNull() default true;
    String defaultValue() default "";
}
