/*
 * Kept at runtime so it can be read by reflection. All its elements default to empty or false, so
 * a bare annotation needs no arguments.
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a config class that becomes a complex type of the project schema.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdComplexType {
    String name() default "";

    boolean inline() default false;

    boolean isAbstract() default false;

    boolean forceConcrete() default false;

    boolean textContent() default false;

    String documentation() default "";
}
