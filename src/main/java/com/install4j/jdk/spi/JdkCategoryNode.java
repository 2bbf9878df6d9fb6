package com.install4j.jdk.spi;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A node in the release tree from getReleases that groups further nodes.
 */
public interface JdkCategoryNode extends JdkNode {
    /**
     * Returns the child nodes of this node.
     */
    @NotNull
    Collection<? extends JdkNode> getChildren();
}
