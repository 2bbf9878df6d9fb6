package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the constant or class that holds the element name of a schema item.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdElementName {
}
