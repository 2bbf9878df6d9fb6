/*
 * XML enums that also report an integer id besides their XML value.
 */
package com.welneria.internal.util;

/**
 * An XML enum that older files stored as an integer id; the id is still accepted when reading.
 */
public interface LegacyXmlIntIdEnum extends XMLEnum {
    int getIntId();
}
