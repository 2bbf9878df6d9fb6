/*
 * Kept at runtime. The empty default of product means that, unless set, the text is not tied to
 * one product.
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documentation of a schema element, attribute or type. With a product, the text applies to that product only.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdDoc {
    String value();

    String product() default "";
}
