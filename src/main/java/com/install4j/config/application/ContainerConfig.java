package com.install4j.config.application;

/**
 * A bean configuration that lays out its children with a style.
 */
public interface ContainerConfig {
    /**
     * The ID of the style, or null.
     */
    String getStyleKey();
}
