/*
 * Wraps a path of elements, the match first, and prints it as their texts joined by " < ", e.g. "a
 * < b < c".
 */
package com.install4j.search;

import com.install4j.frontend.gui.tree.visit.PathElement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A match with the path from it up to its top-level bean.
 */
public class SearchResult {
    private final List<PathElement> path;

    public SearchResult(List<PathElement> path) {
        // The list is kept as passed, so later changes to it show in this result.
        this.path = path;
    }

    public List<PathElement> getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path.stream().map(PathElement::getText).collect(Collectors.joining(" < "));
    }
}
