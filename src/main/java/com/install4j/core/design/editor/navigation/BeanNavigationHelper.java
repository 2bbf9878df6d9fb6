/*
 * Remembers the bean passed to init and matches navigation paths against it.
 */
package com.install4j.core.design.editor.navigation;

import com.install4j.config.application.BeanConfig;

import java.util.List;

/**
 * Navigation helper of one bean: a path leads to it when it starts with the bean.
 */
public class BeanNavigationHelper implements NavigationHelper {
    private final NavigableBeanInfo beanInfo;
    private BeanConfig bean;

    public BeanNavigationHelper(NavigableBeanInfo beanInfo) {
        this.beanInfo = beanInfo;
    }

    public NavigableBeanInfo getBeanInfo() {
        return beanInfo;
    }

    @Override
    public void init(BeanConfig bean) {
        this.bean = bean;
    }

    @Override
    public boolean navigateTo(List<?> navigationPath) {
        // Compares by identity, not equals: the path's first element must be this very bean.
        // Before init, or for an empty path, the answer is false.
        return bean != null && !navigationPath.isEmpty() && navigationPath.getFirst() == bean;
    }
}
