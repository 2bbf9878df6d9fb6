/*
 * Holds only the title of the styles step, for code that refers to the step by name.
 */
package com.install4j.gui.wizard.media.styles;

/**
 * The step on which screen styles are edited. Build messages refer to it by its title.
 */
public class StylesStep {
    public static final String TITLE = "Styles";
}
