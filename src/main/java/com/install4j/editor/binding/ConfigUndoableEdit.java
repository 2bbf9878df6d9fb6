/*
 * Base class for undoable configuration edits. It records the edit's description, the view
 * activator, the component to focus, the binding context, and whether the project was already
 * modified when the edit was made. Undo and redo both bring the view back first, apply the
 * subclass's change, sync the view, let the base class do its bookkeeping, and finally restore the
 * context's modified state through setUndoSuppressed. saved() adjusts the two modified flags to
 * match where the project was saved in the edit history.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.save.Saveable;
import com.welneria.internal.gui.undo.UndoableEditBase;

import javax.swing.JComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class ConfigUndoableEdit extends UndoableEditBase {
    private String description;
    private boolean wasModified;
    /**
     * This starts as true, so a redo marks the project modified unless saved() later sees
     * FIRST_UNDO.
     */
    private boolean wasModifiedAfter = true;
    private ViewActivator viewActivator;
    private JComponent focusComponent;
    private BindingContext undoableConfigHandler;

    public ConfigUndoableEdit(String description, ViewActivator viewActivator, JComponent focusComponent,
                              BindingContext undoableConfigHandler) {
        // By default, the modified state before the edit is taken from the context's isEditing at
        // construction time.
        this(description, viewActivator, focusComponent, undoableConfigHandler, undoableConfigHandler.isEditing());
    }

    public ConfigUndoableEdit(String description, ViewActivator viewActivator, JComponent focusComponent,
                              BindingContext undoableConfigHandler, boolean wasModified) {
        this.description = description;
        this.viewActivator = viewActivator;
        this.focusComponent = focusComponent;
        this.undoableConfigHandler = undoableConfigHandler;
        this.wasModified = wasModified;
        // The view state is saved when the edit is created, so adjustView can restore the view to
        // how it looked when the change was made.
        if (viewActivator != null) {
            viewActivator.saveState();
        }
    }

    protected abstract void undoChange();

    protected abstract void redoChange();

    @Override
    public final void undo() throws CannotUndoException {
        // The view is activated and restored first, so the change is applied and focused where it
        // happened; the modified flag is set last, after the base undo.
        adjustView();
        undoChange();
        syncView();
        super.undo();
        undoableConfigHandler.setUndoSuppressed(wasModified);
    }

    @Override
    public final void redo() throws CannotRedoException {
        adjustView();
        redoChange();
        syncView();
        super.redo();
        undoableConfigHandler.setUndoSuppressed(wasModifiedAfter);
    }

    /**
     * Hook that runs after each change is applied; it does nothing by default.
     */
    protected void syncView() {

    }

    @Override
    public String getPresentationName() {
        return description;
    }

    protected void adjustView() {
        if (viewActivator != null) {
            viewActivator.activate();
            viewActivator.restoreState();
        }
        // requestFocus is called unconditionally, so the focus component must not be null.
        focusComponent.requestFocus();
    }

    protected JComponent getFocusComponent() {
        return focusComponent;
    }

    protected ViewActivator getViewActivator() {
        return viewActivator;
    }

    @Override
    public void saved(Saveable saveable) {
        super.saved(saveable);
        // Example: saved with FIRST_REDO sets wasModified to false, so a later undo passes false
        // to setUndoSuppressed, while wasModifiedAfter stays true.
        wasModified = saveable != Saveable.FIRST_REDO;
        wasModifiedAfter = saveable != Saveable.FIRST_UNDO;
    }

    /**
     * Used when merging, so that the combined edit is shown under the later edit's description.
     */
    protected void replaceDescription(ConfigUndoableEdit other) {
        this.description = other.description;
    }
}
