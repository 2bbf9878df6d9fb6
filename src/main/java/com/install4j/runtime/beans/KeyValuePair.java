/*
 * A mutable key and value that implement the table library's pair type, so key/value editors can
 * change both in place through the setters; neither field is checked for null.
 */
package com.install4j.runtime.beans;

/**
 * A key with its value, as edited in key/value tables.
 */
public class KeyValuePair implements com.welneria.internal.gui.keyvalue.KeyValuePair {
    private String key;
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
