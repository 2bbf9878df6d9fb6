package com.install4j.jdk.spi;

import org.jetbrains.annotations.NotNull;

/**
 * A node in the tree of releases that a {@link JdkProvider} returns.
 */
public interface JdkNode {
    /**
     * Returns the name shown for this node in the release tree.
     */
    @NotNull
    String getDisplayName();
}
