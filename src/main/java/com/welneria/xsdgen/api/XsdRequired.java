package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an attribute or element that must be present in a project file.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdRequired {
}
