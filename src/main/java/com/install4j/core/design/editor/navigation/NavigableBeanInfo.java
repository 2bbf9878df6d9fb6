/*
 * Routes initBean and navigateTo to the helper. Each default calls getNavigationHelper anew, so it
 * must return the same helper every time or the bean set by initBean is lost.
 */
package com.install4j.core.design.editor.navigation;

import com.install4j.config.application.BeanConfig;

import java.util.List;

/**
 * Bean info that navigation paths can lead to.
 */
public interface NavigableBeanInfo {
    NavigationHelper getNavigationHelper();

    BeanKind getBeanKind();

    default void initBean(BeanConfig bean) {
        getNavigationHelper().init(bean);
    }

    default boolean navigateTo(List navigationPath) {
        return getNavigationHelper().navigateTo(navigationPath);
    }
}
