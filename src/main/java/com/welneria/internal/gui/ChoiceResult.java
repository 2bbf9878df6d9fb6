/*
 * Plain enum with no behavior; callers compare against its three constants.
 */
package com.welneria.internal.gui;

/**
 * Answers of the question where to open a new project.
 */
public enum ChoiceResult {
    NEW_WINDOW, THIS_WINDOW, CANCEL
}
