package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a write method that fills the element it is handed instead of creating its own child.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdFillsElement {
}
