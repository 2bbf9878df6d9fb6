package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a base class whose subclasses are written as alternative elements.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdPolymorphicBase {
}
