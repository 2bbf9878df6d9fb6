package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Leaves a member out of the generated schema.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdIgnore {
}
