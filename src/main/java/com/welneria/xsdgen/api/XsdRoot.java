/*
 * Kept at runtime; elementName is the only element without a default, so it must always be given.
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the config class that writes the root element of a schema file.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdRoot {
    String elementName();

    String schemaFile() default "";

    boolean mergeOnly() default false;

    String documentation() default "";
}
