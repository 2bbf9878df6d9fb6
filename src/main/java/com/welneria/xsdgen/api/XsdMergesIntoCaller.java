package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type whose attributes and children merge into the element of its caller.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdMergesIntoCaller {
}
