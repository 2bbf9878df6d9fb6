/*
 * Holds the client property key that ties the radio buttons of one group together.
 */
package com.welneria.internal.gui;

/**
 * Client property that marks radio buttons of one group, so edits on them count as one target.
 */
public class RadioButtonSupport {
    public static final String GROUP_KEY = "radioButtonGroup";
}
