/*
 * Predicate for component tree nodes that accepts a node only when the given node filter accepts
 * it and TreeFilters.containsText finds the text; the node filter is checked first, so the text
 * test is skipped once it rejects.
 */
package com.install4j.gui.steps.files.components;

import com.install4j.gui.steps.files.distribution.TreeFilters;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Selects the nodes of the installation component tree to show or write.
 */
public class ComponentTreeFilter implements Predicate<Object> {
    @Nullable
    private final String text;
    private final Predicate<Object> nodeFilter;

    /**
     * With a text, only nodes whose label or a descendant's label contains it are accepted.
     */
    public ComponentTreeFilter(@Nullable String text, Predicate<Object> nodeFilter) {
        this.text = text;
        this.nodeFilter = nodeFilter;
    }

    @Override
    public boolean test(Object node) {
        return nodeFilter.test(node) && TreeFilters.containsText(node, text);
    }
}
