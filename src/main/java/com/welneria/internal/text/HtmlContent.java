package com.welneria.internal.text;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a string that holds HTML rather than plain text.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface HtmlContent {
}
