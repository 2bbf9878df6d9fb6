package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an element that may hold any content.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdAnyContent {
}
