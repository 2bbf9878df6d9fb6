package com.install4j.config.application;

/**
 * The kinds of beans a project configures.
 */
public enum BeanType {
    APPLICATION,
    SCREEN,
    ACTION,
    FORM_COMPONENT,
    GROUP,
    STYLE,
    WIDGET_STYLE
}
