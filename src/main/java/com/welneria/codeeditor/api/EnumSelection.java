/*
 * Reads and writes one selected constant of any enum type.
 */
package com.welneria.codeeditor.api;

/**
 * Holds the selected constant of an enum.
 */
public interface EnumSelection {
    Enum getSelectedEnum();

    void setSelectedEnum(Enum e);
}
