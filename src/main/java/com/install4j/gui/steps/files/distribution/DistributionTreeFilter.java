package com.install4j.gui.steps.files.distribution;

import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.config.distribution.DirectoryEntry2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nullable;

/**
 * Selects the nodes of the distribution tree to show or write. While testing, it records the
 * accepted directory entries that have exclusions.
 */
public class DistributionTreeFilter implements Predicate<Object> {
    @Nullable
    private final String text;
    private final Predicate<Object> nodeFilter;
    private final List<DirectoryEntry2> excludedDirectories = new ArrayList<>();

    /**
     * With a text, only nodes whose label or a descendant's label contains it are accepted. The
     * supplier gives the project that the tree shows.
     */
    public DistributionTreeFilter(@Nullable String text, Predicate<Object> nodeFilter, Supplier<ProjectFile> configSupplier) {
        this.text = text;
        this.nodeFilter = nodeFilter;
    }

    @Override
    public boolean test(Object node) {
        if (!nodeFilter.test(node) || !TreeFilters.containsText(node, text)) {
            return false;
        }
        if (node instanceof DefaultMutableTreeNode treeNode && treeNode.getUserObject() instanceof DirectoryEntry2 dirEntry && !dirEntry.getExclusions().getEntries().isEmpty()) {
            excludedDirectories.add(dirEntry);
        }
        return true;
    }

    public List<DirectoryEntry2> getExcludedDirectories() {
        return excludedDirectories;
    }
}
