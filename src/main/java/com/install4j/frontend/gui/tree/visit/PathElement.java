/*
 * The single method getText gives each step's display text.
 */
package com.install4j.frontend.gui.tree.visit;

/**
 * One step of the path from a found text up to the top-level bean that holds it.
 */
public interface PathElement {
    String getText();
}
