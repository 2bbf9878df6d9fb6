package com.install4j.api.laf;

/**
 * Implemented by custom code that provides the look and feel of installers. Its class is chosen
 * for the custom look and feel type.
 */
public interface LookAndFeelHandler {
}
