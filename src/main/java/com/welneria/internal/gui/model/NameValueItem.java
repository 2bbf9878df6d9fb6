/*
 * Read and write access to the name and value of one list item.
 */
package com.welneria.internal.gui.model;

/**
 * An item of a list of named values.
 */
public interface NameValueItem {
    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);
}
