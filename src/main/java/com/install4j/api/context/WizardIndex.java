/*
 * Holds the step titles and display settings of the wizard index. Settings start at numbered, 120
 * to 250 pixels wide, north-west anchor and not partially defined. Only getters exist, so these
 * defaults are what callers always see.
 */
package com.install4j.api.context;

import com.install4j.api.beans.Anchor;

/**
 * The index of steps that an installer shows beside its screens.
 */
public class WizardIndex {
    private final String[] steps;
    private boolean partiallyDefined;
    private boolean numbered = true;
    private int minWidth = 120;
    private int maxWidth = 250;
    private Anchor backgroundImageAnchor = Anchor.NORTHWEST;

    public WizardIndex(String[] steps) {
        // The array is stored as passed, not copied.
        this.steps = steps;
    }

    public boolean isPartiallyDefined() {
        return partiallyDefined;
    }

    public boolean isNumbered() {
        return numbered;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public Anchor getBackgroundImageAnchor() {
        return backgroundImageAnchor;
    }
}
