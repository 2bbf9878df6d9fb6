/*
 * Holds the results that one search adds, plus a cancelled flag that a newer search sets. The flag
 * is volatile, so a reader on another thread sees cancel.
 */
package com.install4j.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the results of one search run; a newer run cancels it.
 */
public class ResultSink {
    private final List<SearchResult> results = new ArrayList<>();
    private volatile boolean cancelled;

    public void addResult(SearchResult result) {
        results.add(result);
    }

    public List<SearchResult> getResults() {
        // The live list, not a copy. ElementsPanel.search copies it.
        return results;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
