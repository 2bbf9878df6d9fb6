/*
 * A style bean that reports itself as standalone by always returning true from isStandalone.
 */
package com.install4j.runtime.beans.styles;

import com.install4j.api.styles.Style;

/**
 * The "FormStyle" bean: the standard screen style that new projects set as default.
 */
public class FormStyle implements Style {
    @Override
    public boolean isStandalone() {
        return true;
    }
}
