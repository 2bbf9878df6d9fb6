/*
 * Java stores repeated XsdEnumAttributes here; a container needs this array-valued value element
 * and a retention at least as long.
 */
package com.welneria.xsdgen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds several XsdEnumAttributes on one type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XsdEnumAttributesContainer {
    XsdEnumAttributes[] value();
}
