/*
 * Kept at runtime; value has no default, so the name must always be given.
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives the element name under which a field is written.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdElementAs {
    String value();
}
