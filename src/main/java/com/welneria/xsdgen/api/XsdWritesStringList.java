package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that writes a list of strings as child elements.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdWritesStringList {
}
