package com.install4j.api.styles;

import com.install4j.api.beans.VisualContainerBean;

/**
 * A bean that decides the look of screens.
 */
public interface Style extends VisualContainerBean {
    /**
     * Whether the style can be selected for screens, rather than only being nested in others.
     */
    boolean isStandalone();
}
