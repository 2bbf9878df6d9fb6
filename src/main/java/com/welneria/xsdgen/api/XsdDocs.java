/*
 * XsdDoc is not marked repeatable, so several texts on one item must be wrapped in this annotation
 * explicitly.
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Several product-specific documentation texts for one schema item.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdDocs {
    XsdDoc[] value();
}
