package com.install4j.api.screens;

/**
 * A screen whose content is made of form components.
 */
public interface FormPanelContainer {
}
