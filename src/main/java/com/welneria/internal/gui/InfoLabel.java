/*
 * A subclass that only passes its text to MultilineLabel, which supplies all its behaviour.
 */
package com.welneria.internal.gui;

import org.jetbrains.annotations.Nls;

/**
 * Hint text below a component that wraps to the available width.
 */
public class InfoLabel extends MultilineLabel {
    public InfoLabel(@Nls String text) {
        super(text);
    }
}
