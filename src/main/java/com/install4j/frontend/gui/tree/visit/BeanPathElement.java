/*
 * Wraps a bean as a path step whose text is the bean's display name; getBean returns the bean
 * itself.
 */
package com.install4j.frontend.gui.tree.visit;

import com.install4j.config.application.BeanConfig;

/**
 * A bean on the path.
 */
public class BeanPathElement implements PathElement {
    private final BeanConfig<?> bean;

    public BeanPathElement(BeanConfig<?> bean) {
        this.bean = bean;
    }

    public BeanConfig<?> getBean() {
        return bean;
    }

    @Override
    public String getText() {
        return bean.getDisplayName();
    }
}
