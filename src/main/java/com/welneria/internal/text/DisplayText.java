package com.welneria.internal.text;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a string that is shown to the user as it is.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface DisplayText {
}
