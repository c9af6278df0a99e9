// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GloopComment {
    String value();
}
