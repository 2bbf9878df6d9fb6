/*
 * A test for whether stored text stands for this constant.
 */
package com.welneria.internal.util;

/**
 * An XML enum that also accepts other stored forms than its XML value.
 */
public interface XMLValueMatcher {
    boolean matchesXml(String value);
}
