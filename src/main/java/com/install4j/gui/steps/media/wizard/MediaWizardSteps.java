/*
 * Escapes a wizard step title so that help texts of other steps can place it in their HTML.
 */
package com.install4j.gui.steps.media.wizard;

import com.welneria.internal.text.HtmlUtil;

/**
 * References to the steps of the media file wizard in help texts of other steps.
 */
public class MediaWizardSteps {

    /**
     * The title of the media wizard step, ready to be placed in an HTML help text.
     */
    public static String getTitle(String stepTitle) {
        return HtmlUtil.escape(stepTitle);
    }
}
