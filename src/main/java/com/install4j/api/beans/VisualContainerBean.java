package com.install4j.api.beans;

/**
 * A bean that shows form components.
 */
public interface VisualContainerBean extends Bean {
}
