/*
 * Configures a widget style as a bean configuration whose bean is a WidgetStyleCollection, saved
 * under the widgetStyle element. toBean converts objects through castCollection, so an object of
 * any other type fails with a ClassCastException. The type is WIDGET_STYLE, and the child type is
 * null.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.beans.Bean;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.widgets.WidgetStyleCollection;

/**
 * A reusable collection of widget overrides
 */
@XsdComplexType
public class WidgetStyle extends BeanConfig {

    @XsdElementName
    @XsdDoc("A reusable collection of FlatLaf widget overrides that styles can reference via widgetStyleId. \u2192 doc/concepts/widgetStyles.md")
    public final static String ELEMENT_NAME = "widgetStyle";

    /**
     * Wraps an existing collection bean, while the one-argument constructor leaves the bean to the
     * base class.
     */
    public WidgetStyle(ProjectFile projectFileConfig, WidgetStyleCollection bean) {
        super(projectFileConfig, bean, ELEMENT_NAME);
    }

    public WidgetStyle(ProjectFile projectFileConfig) {
        super(projectFileConfig, ELEMENT_NAME);
    }

    /**
     * Protected, so a subclass can replace the conversion that toBean relies on.
     */
    protected WidgetStyleCollection castCollection(Object object) {
        return (WidgetStyleCollection) object;
    }

    @Override
    public BeanType getType() {
        return BeanType.WIDGET_STYLE;
    }

    @Override
    public BeanType getChildType() {
        return null;
    }

    @Override
    protected Bean toBean(Object object) {
        return castCollection(object);
    }
}
