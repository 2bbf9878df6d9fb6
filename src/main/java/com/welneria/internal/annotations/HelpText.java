package com.welneria.internal.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a help text shown to the user.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface HelpText {
}
