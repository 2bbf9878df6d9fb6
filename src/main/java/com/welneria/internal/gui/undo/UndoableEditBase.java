/*
 * Base class for the edits UndoManagerBase handles; by default an edit ignores saves and never
 * merges.
 */
package com.welneria.internal.gui.undo;

import com.welneria.internal.gui.save.Saveable;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Undoable edit managed by an UndoManagerBase.
 */
public abstract class UndoableEditBase extends AbstractUndoableEdit {

    /**
     * Called when the document is saved, with the edit's position relative to the save.
     */
    public void saved(Saveable saveable) {
    }

    /**
     * Merges the following edit into this one if it can; returns true if the merged edit changes
     * nothing, so that it is dropped.
     */
    public <I extends UndoableEditBase> boolean isCombineAndDiscard(I anEdit) {
        // False keeps the edit separate, so registerEdit adds the following edit normally.
        return false;
    }
}
