/*
 * Provider that has only an id. It lists no releases and resolves no config key, so an unknown
 * provider keeps its id while ProviderDialog shows an empty tree with OK disabled.
 */
package com.install4j.jdk.ui;

import com.install4j.jdk.spi.JdkNode;
import com.install4j.jdk.spi.JdkProvider;
import com.install4j.jdk.spi.JdkReleaseNode;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Stands for a configured provider id that no installed provider has; it offers no releases.
 */
public class PlaceholderProvider implements JdkProvider {
    private final String id;

    public PlaceholderProvider(String id) {
        this.id = id;
    }

    @NotNull
    @Override
    public String getId() {
        return id;
    }

    @NotNull
    @Override
    public Collection<? extends JdkNode> getReleases() {
        return List.of();
    }

    @Override
    public JdkReleaseNode getByConfigKey(String configKey) {
        // Every key gives null, because there are no releases.
        return null;
    }
}
