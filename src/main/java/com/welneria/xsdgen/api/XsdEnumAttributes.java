/*
 * Repeatable through XsdEnumAttributesContainer, so one type may carry it several times. The
 * attribute type defaults to xs:string, and defaultValue and documentation default to empty.
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares one attribute for each constant of an enum, named prefix + constant.
 */
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(XsdEnumAttributesContainer.class)
public @interface XsdEnumAttributes {
    Class<? extends Enum<?>> enumClass();

    String prefix();

    String type() default "xs:string";

    String defaultValue() default "";

    String documentation() default "";
}
