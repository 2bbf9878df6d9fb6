package com.welneria.internal.gui.laf;

/**
 * Client property keys for styled labels.
 */
public class CustomStyledLabelUI {
    /**
     * Set to true on styled labels that are part of a renderer.
     */
    public static final String IN_RENDERER = "inRenderer";
}
