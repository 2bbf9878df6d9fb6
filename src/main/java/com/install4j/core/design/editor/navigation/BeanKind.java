/*
 * Lists the kinds of bean a navigable bean info edits; only screens exist here.
 */
package com.install4j.core.design.editor.navigation;

/**
 * The kind of bean that a navigable bean info edits.
 */
public enum BeanKind {
    SCREEN
}
