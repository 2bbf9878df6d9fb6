package com.install4j.beancatalog;

import com.install4j.api.beans.ScriptProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Property item that keeps a script as a plain expression string and hands it to the grid as a
 * ScriptProperty value.
 */
public abstract class ScriptPropertyItem extends SortablePropertyBase {

    public ScriptPropertyItem(String displayName, Integer sortKey) {
        super(displayName, ScriptProperty.class, sortKey);
    }

    public ScriptPropertyItem(String displayName) {
        // Items built without a sort key sort with key 0.
        this(displayName, 0);
    }

    protected abstract String getExpression();

    protected abstract String getDefaultExpression();

    protected abstract void setExpression(String value);

    public final ScriptProperty getScriptProperty() {
        return toScriptProperty(getExpression());
    }

    public final ScriptProperty getDefaultScriptProperty() {
        return toScriptProperty(getDefaultExpression());
    }

    @NotNull
    private ScriptProperty toScriptProperty(String expression) {
        return new ScriptProperty(expression);
    }

    /**
     * Only the string form of the value is stored, and a null value throws here.
     */
    public final void setScriptProperty(ScriptProperty value) {
        setExpression(value.toString());
    }

    @Override
    public void writeValue(Object v) {
        // Anything other than a ScriptProperty fails with ClassCastException.
        setScriptProperty((ScriptProperty) v);
    }

    @Override
    public Object readDefaultValue() {
        return getDefaultScriptProperty();
    }

    @Override
    public Object readValue() {
        return getScriptProperty();
    }

}
