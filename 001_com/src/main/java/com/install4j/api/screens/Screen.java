package com.install4j.api.screens;

import com.install4j.api.beans.VisualContainerBean;

/**
 * A bean that is shown as a step of an installer application.
 */
public interface Screen extends VisualContainerBean {
}
