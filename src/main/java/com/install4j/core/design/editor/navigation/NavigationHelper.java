/*
 * Matches navigation paths against one bean: init receives the bean that navigateTo later compares
 * paths with.
 */
package com.install4j.core.design.editor.navigation;

import com.install4j.config.application.BeanConfig;

import java.util.List;

/**
 * Finds the bean that a navigation path leads to, for example from a search result.
 */
public interface NavigationHelper {
    void init(BeanConfig bean);

    /**
     * Whether the path leads to the bean; the path lists the beans from the innermost outward.
     */
    boolean navigateTo(List<?> navigationPath);
}
