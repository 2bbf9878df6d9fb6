/*
 * A config selector that passes list callbacks (add, remove, move, rename) to an ElementEditor,
 * which records them as undoable edits. The default activator provider always returns null, so
 * nothing is recorded unless a subclass overrides createViewActivatorProvider.
 */
package com.install4j.editor.binding;

import java.awt.Component;
import java.util.List;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.editor.model.ConfigSelector;

public abstract class UndoableListPanel<E extends ConfigSection> extends ConfigSelector<E> {
    private ElementEditor<E> elementEditor;
    private BindingContext undoableConfigHandler;

    public UndoableListPanel(Component buttonTextProvider, BindingContext undoableConfigHandler) {
        super(buttonTextProvider);
        this.undoableConfigHandler = undoableConfigHandler;
    }

    @Override
    protected void setupControls() {
        // The editor is created before the base class sets up its controls; the notify methods use
        // it without a null check.
        elementEditor = new ElementEditor<>(this, undoableConfigHandler, createViewActivatorProvider(undoableConfigHandler));
        super.setupControls();
    }

    @Nullable
    protected ViewActivatorProvider createViewActivatorProvider(BindingContext undoableConfigHandler) {
        // A null activator makes every ListEditNotifier method skip recording its edit.
        return () -> null;
    }

    protected  void notifyAdded(E configSection) {
        elementEditor.notifyAdded(configSection);
    }

    @Override
    protected void elementsRemoved(int[] selectedRows, List selectedElements) {
        elementEditor.notifyRemoved(selectedRows, selectedElements);
    }

    @Override
    protected void elementsMovedUp(int[] selectedRows, List selectedElements) {
        elementEditor.notifyMovedUp(selectedRows, selectedElements);
    }

    @Override
    protected void elementsMovedDown(int[] selectedRows, List selectedElements) {
        elementEditor.notifyMovedDown(selectedRows, selectedElements);
    }

    @Override
    protected void onNameChanged(@NotNull ConfigSection element, @NotNull String name) {
        //noinspection unchecked
        elementEditor.onNameChanged((E) element, name);
    }

    @Override
    protected void elementAdded(Object element) {
        //noinspection unchecked
        notifyAdded((E) element);
    }
}
