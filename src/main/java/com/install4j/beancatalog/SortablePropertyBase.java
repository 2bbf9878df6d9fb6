/*
 * Adapts the grid's Property to subclass accessors: getValue and setValue forward to readValue and
 * writeValue, so the value lives wherever the subclass keeps it. Each instance also carries an
 * optional sort key, an optional shared editor context key and an optional discriminator that
 * isVisible consults. Without a discriminator, isVisible is always true.
 */
package com.install4j.beancatalog;

import com.install4j.api.beaninfo.VisibilityDiscriminator;
import com.jidesoft.grid.Property;

/**
 * Grid property that reads and writes its value through subclass hooks and carries a sort key for
 * its place within its category. A child property can depend on its parent's value through a
 * visibility discriminator.
 */
public abstract class SortablePropertyBase extends Property {
    private final Integer sortKey;
    private String editorContextKey;
    private VisibilityDiscriminator visibilityDiscriminator;

    public SortablePropertyBase(String name, Class<?> type, Integer sortKey) {
        // Property receives no display name from this constructor, only the name and the type.
        super(name, null, type);
        this.sortKey = sortKey;
    }

    public SortablePropertyBase(String name, Class<?> type) {
        this(name, type, null);
    }

    public abstract void writeValue(Object value);

    public abstract Object readValue();

    public abstract Object defaultValue();

    @Override
    public Object getValue() {
        return readValue();
    }

    @Override
    public void setValue(Object value) {
        writeValue(value);
    }

    /**
     * The key within the category, or null to sort by display name.
     */
    public Integer getSortKey() {
        return sortKey;
    }

    public String getEditorContextKey() {
        return editorContextKey;
    }

    /**
     * Names a shared editor context registered with the bean info instead of an own one.
     */
    public void setEditorContextKey(String editorContextKey) {
        this.editorContextKey = editorContextKey;
    }

    public void setVisibilityDiscriminator(VisibilityDiscriminator visibilityDiscriminator) {
        this.visibilityDiscriminator = visibilityDiscriminator;
    }

    /**
     * Whether this child is shown for the given value of its parent property; without a
     * discriminator it always is.
     */
    public boolean isVisible(Object bean, Object parentValue) {
        return visibilityDiscriminator == null || visibilityDiscriminator.isVisible(bean, parentValue);
    }
}
