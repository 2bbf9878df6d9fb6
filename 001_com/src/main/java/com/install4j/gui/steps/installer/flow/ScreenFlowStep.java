package com.install4j.gui.steps.installer.flow;

/**
 * The "Screens & Actions" step of the installer step, where the installer applications with their
 * screens and actions are configured.
 */
public class ScreenFlowStep {
    public static final String TITLE = "Screens & Actions";
}
