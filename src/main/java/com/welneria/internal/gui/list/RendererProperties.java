package com.welneria.internal.gui.list;

/**
 * Client property keys for components that are drawn by a list renderer.
 */
public class RendererProperties {
    /**
     * Set to true on components that are part of a list renderer.
     */
    public static final String IN_LIST_RENDERER = "inListRenderer";
}
