/*
 * Holds a typed bean configuration and the context that places the bean in the tree; each subclass
 * states its bean type.
 */
package com.install4j.beancatalog;

import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanType;

/**
 * Bean of the IDE's bean tree that wraps a bean configuration.
 */
public abstract class ConfigBeanBase<T extends BeanConfig> {
    private final ConfigBeanContext context;
    private T beanConfig;

    protected ConfigBeanBase(ConfigBeanContext context) {
        this.context = context;
    }

    public abstract BeanType getType();

    /**
     * The cast is unchecked because T is erased, so a configuration of the wrong type fails only
     * where the result is used as T; until this runs, getBeanConfig returns null.
     */
    @SuppressWarnings("unchecked")
    public void initBean(BeanConfig beanConfig) {
        this.beanConfig = (T)beanConfig;
    }

    public T getBeanConfig() {
        return beanConfig;
    }

    protected Object getParentNode() {
        return context.getParentNode();
    }

    /**
     * Whether the bean stands for a group that holds other beans of the tree.
     */
    protected boolean isGroupContainer() {
        return false;
    }
}
