/*
 * Read and write access to the key and value of one editable entry.
 */
package com.welneria.internal.gui.keyvalue;

/**
 * An entry that is edited as a key and a value.
 */
public interface KeyValuePair {
    String getKey();

    void setKey(String key);

    String getValue();

    void setValue(String value);
}
