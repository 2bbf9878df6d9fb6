package com.install4j.compiler.build;

/**
 * The platforms whose media files are code signed, each with its own key store.
 */
public enum SigningPlatform {
    WINDOWS,
    MACOS
}
