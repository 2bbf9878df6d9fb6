/*
 * Adapts a String-typed grid property to three hooks: reads go to getText, writes go to setText,
 * and the default comes from getDefaultText.
 */
package com.install4j.core.design.editor.beancatalog;

import com.install4j.beancatalog.SortablePropertyBase;

/**
 * Grid property with a text value read and written through subclass hooks.
 */
public abstract class TextPropertyItem extends SortablePropertyBase {

    public TextPropertyItem(String name) {
        super(name, String.class);
    }

    protected abstract String getDefaultText();

    protected abstract String getText();

    protected abstract void setText(String text);

    @Override
    public void writeValue(Object value) {
        // A non-String value fails here with a ClassCastException; null passes through to setText.
        setText((String)value);
    }

    @Override
    public Object readValue() {
        return getText();
    }

    @Override
    public Object defaultValue() {
        return getDefaultText();
    }
}
