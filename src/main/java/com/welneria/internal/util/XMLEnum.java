/*
 * Enum constants expose their stored text and the full constant list for lookups when reading.
 */
package com.welneria.internal.util;

/**
 * An enum constant that is stored in XML under its XML value.
 */
public interface XMLEnum {
    String getXMLValue();

    /**
     * All constants of the enum, so that a stored value can be looked up.
     */
    Enum[] getXMLEnums();
}
