/*
 * Kept at runtime; its single value element allows the short form @XsdContainsChildren({A.class,
 * B.class}).
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the config classes whose elements may appear as children.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdContainsChildren {
    Class<?>[] value();
}
