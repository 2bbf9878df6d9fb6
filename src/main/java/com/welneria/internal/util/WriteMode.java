/*
 * XmlConfigBean reads this setting for all beans at once.
 */
package com.welneria.internal.util;

/**
 * COMPACT leaves out values that equal their defaults, EXPANDED writes all values.
 */
public enum WriteMode {
    COMPACT, EXPANDED
}
