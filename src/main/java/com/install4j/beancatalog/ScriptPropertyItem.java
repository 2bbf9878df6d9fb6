/*
 * Adapts a text-valued setting to a grid property of type ScriptProperty: subclasses supply the
 * current text, the default text and a setter, and reads, writes and defaults are converted
 * between text and ScriptProperty here.
 */
package com.install4j.beancatalog;

import com.install4j.api.beans.ScriptProperty;

import org.jetbrains.annotations.NotNull;

public abstract class ScriptPropertyItem extends SortablePropertyBase {

    public ScriptPropertyItem(String displayName, Integer sortKey) {
        super(displayName, ScriptProperty.class, sortKey);
    }

    public ScriptPropertyItem(String displayName) {
        // Without an explicit key the sort key is 0, so the item counts as keyed in
        // CategoryOrderComparator and sorts before unkeyed properties.
        this(displayName, 0);
    }

    protected abstract String getText();

    protected abstract String getDefaultText();

    protected abstract void setText(String value);

    public final ScriptProperty getScriptProperty() {
        return toScriptProperty(getText());
    }

    public final ScriptProperty getDefaultScriptProperty() {
        return toScriptProperty(getDefaultText());
    }

    @NotNull
    private ScriptProperty toScriptProperty(String expression) {
        return new ScriptProperty(expression);
    }

    public final void setScriptProperty(ScriptProperty value) {
        // Stored as the property's toString form.
        setText(value.toString());
    }

    @Override
    public void writeValue(Object v) {
        // Anything other than a ScriptProperty makes the cast throw ClassCastException.
        setScriptProperty((ScriptProperty) v);
    }

    @Override
    public Object defaultValue() {
        return getDefaultScriptProperty();
    }

    @Override
    public Object readValue() {
        return getScriptProperty();
    }

}
