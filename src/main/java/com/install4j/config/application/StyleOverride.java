/*
 * Names one title property whose style can be overridden, and carries an enabled flag and an
 * optional copy of a style bean, persisting both inside a styleOverride element. setStyleFrom
 * takes a fresh copy of a chosen bean only when the bean class changes. readChildren restores the
 * flag and takes the first child element as the style bean, and writeChildren writes them back.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdAnyContent;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.NamedElement;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * Represents a style override for a specific title property
 */
@XsdComplexType
@XsdAnyContent
public class StyleOverride extends NamedElement {

    @XsdElementName
    public final static String ELEMENT_NAME = "styleOverride";

    public static final String ENABLED_ATTRIBUTE = "enabled";
    /**
     * Passed to writeAttribute as the default value for the enabled attribute.
     */
    private static final boolean DEFAULT_ENABLED = false;

    private boolean enabled = DEFAULT_ENABLED;
    private BeanConfig style;

    public StyleOverride(ProjectFile projectFileConfig) {
        super(projectFileConfig, ELEMENT_NAME);
    }

    @Override
    public void setRoot(ProjectFile projectFileConfig, boolean newRoot) {
        super.setRoot(projectFileConfig, newRoot);
        // style stays null until it is set or read, so the root is only passed on when there is a
        // bean to update.
        if (style != null) {
            style.setRoot(projectFileConfig, newRoot);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // The event fires before the field is assigned, with old and new values passed explicitly,
        // so a listener that calls isEnabled still sees the old value.
        firePropertyChange(ENABLED_ATTRIBUTE, this.enabled, enabled);
        this.enabled = enabled;
    }

    public BeanConfig getStyle() {
        return style;
    }

    public void setStyleFrom(BeanHolder beanHolder) {
        BeanConfig newBeanConfig = beanHolder.getBeanConfig();
        // Keeps the existing bean, including any edits made to it, when the new holder's bean has
        // the same class name; picking another bean of that class does nothing.
        if (style != null && style.getBeanClassName().equals(newBeanConfig.getBeanClassName())) {
            return;
        }
        // Works on a copy rather than the holder's bean, and for a FormComponentGroupConfig the
        // child configs are replaced with a new empty list.
        style = newBeanConfig.copy();
        if (style instanceof FormComponentGroupConfig) {
            ((FormComponentGroupConfig) style).setBeanConfigs(new ArrayList<>());
        }
    }

    @Override
    protected void readChildren(Element root) {
        super.readChildren(root);
        enabled = readAttribute(root, ENABLED_ATTRIBUTE, enabled);
        // Only the first child element is parsed as the style and further children are ignored;
        // with no children, style keeps its previous value.
        var children = root.getChildren();
        if (!children.isEmpty()) {
            style = FormComponentContainer.readFormComponentBean(children.getFirst(), getConfig());
        }
    }

    @Override
    protected void writeChildren(Element root) {
        super.writeChildren(root);
        writeAttribute(root, ENABLED_ATTRIBUTE, enabled, DEFAULT_ENABLED);
        // A null style writes no child element, matching readChildren, which leaves style unset
        // when there are no children.
        if (style != null) {
            style.write(root);
        }
    }
}
