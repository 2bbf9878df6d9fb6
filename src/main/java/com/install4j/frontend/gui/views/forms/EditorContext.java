package com.install4j.frontend.gui.views.forms;

/**
 * The context that the beans of a view are edited in.
 */
public interface EditorContext {
}
