package com.install4j.api.beans;

/**
 * Marker for the beans that a project configures: screens, actions, form components, groups and
 * styles.
 */
public interface Bean {
}
