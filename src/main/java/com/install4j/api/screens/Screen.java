/*
 * Screen contract whose only member allows a back button by default; screens override it to hide
 * the button.
 */
package com.install4j.api.screens;

import com.install4j.api.beans.VisualContainerBean;

/**
 * A bean that is shown as a step of an installer application.
 */
public interface Screen extends VisualContainerBean {
    /**
     * Whether the screen can show a back button at all.
     */
    default boolean isPreviousVisible() {
        return true;
    }
}
