package com.install4j.editor.binding;

/**
 * Creates the view activator that is stored with an undo record.
 */
@FunctionalInterface
public interface ViewActivatorProvider {
    /**
     * May return null; UndoRecorder then posts no edit.
     */
    ViewActivator createViewActivator();
}
