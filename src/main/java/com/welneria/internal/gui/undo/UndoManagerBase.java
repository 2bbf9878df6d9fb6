/*
 * Wraps Swing's UndoManager for edits of one class and keeps an undo and a redo action in step
 * with it. registerEdit, undo and redo all end in updateActions, which resets each action's
 * enabled state and name. registerEdit first lets the newest edit absorb the new one, and drops
 * both when they cancel out. saved marks every edit's position against the last save.
 */
package com.welneria.internal.gui.undo;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.save.Saveable;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Undo manager for edits of one type, with undo and redo actions that follow its state. An edit
 * that the previous edit absorbs is merged into it, and dropped with it if the two cancel out.
 */
public abstract class UndoManagerBase<E extends UndoableEditBase> extends UndoManager {
    /**
     * Guarded by canUndo because UndoManager.undo throws CannotUndoException when nothing can be
     * undone, e.g. when the key is pressed on an empty history.
     */
    private final BaseAction undoAction = new BaseAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (canUndo()) {
                undo();
            }
        }
    };
    private final BaseAction redoAction = new BaseAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (canRedo()) {
                redo();
            }
        }
    };

    protected UndoManagerBase() {
        // getUndoLimit runs here, during construction and before subclass fields are assigned, so
        // an override should return a value that does not depend on them.
        setLimit(getUndoLimit());
        undoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyBindings.MENU_MASK));
        redoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyBindings.MENU_MASK | InputEvent.SHIFT_DOWN_MASK));
        // Runs once so that both actions start disabled and named for an empty history.
        updateActions();
    }

    public boolean isUndoEnabled() {
        return true;
    }

    protected void beforeUndoRedo() {
    }

    protected int getUndoLimit() {
        return 100;
    }

    @NotNull
    protected abstract Class<E> getEditClass();

    @Nls
    @NotNull
    public String getUndoDescription() {
        return getUndoPresentationName();
    }

    @Nls
    @NotNull
    public String getRedoDescription() {
        return getRedoPresentationName();
    }

    public E getNextUndoEdit() {
        return castEdit(editToBeUndone());
    }

    public E getNextRedoEdit() {
        return castEdit(editToBeRedone());
    }

    private E castEdit(UndoableEdit edit) {
        // Null when there is no edit at that position, since isInstance(null) is false, and also
        // when the edit belongs to another class.
        return getEditClass().isInstance(edit) ? getEditClass().cast(edit) : null;
    }

    /**
     * Adds the edit unless undo is disabled. If the previous edit merges it and the result changes
     * nothing, both are dropped.
     */
    public synchronized boolean registerEdit(E edit) {
        if (!isUndoEnabled()) {
            return false;
        }
        E previous = getNextUndoEdit();
        boolean added;
        // Merging is only tried when nothing is waiting to be redone, so previous is the newest
        // edit in the list.
        if (previous != null && getNextRedoEdit() == null && previous.isCombineAndDiscard(edit)) {
            int index = edits.indexOf(previous);
            // Removes only previous and lets UndoManager call die on it and move its insertion
            // index; the new edit is never added, yet the call reports success.
            trimEdits(index, index);
            added = true;
        } else {
            // UndoManager drops pending redo edits, may let the last edit absorb this one through
            // its addEdit, and returns false once the manager has ended.
            added = addEdit(edit);
        }
        updateActions();
        return added;
    }

    @Override
    public synchronized void undo() {
        beforeUndoRedo();
        super.undo();
        updateActions();
    }

    @Override
    public synchronized void redo() {
        beforeUndoRedo();
        super.redo();
        updateActions();
    }

    /**
     * Tells each edit where it stands relative to the save that was just made.
     */
    public synchronized void saved() {
        // Taken before the loop: the next edit to undo is the one whose result was just saved, and
        // the next edit to redo is the one just past it.
        UndoableEdit firstUndo = editToBeUndone();
        UndoableEdit firstRedo = editToBeRedone();
        for (UndoableEdit edit : edits) {
            if (edit instanceof UndoableEditBase base) {
                base.saved(edit == firstUndo ? Saveable.FIRST_UNDO : edit == firstRedo ? Saveable.FIRST_REDO : Saveable.OTHER);
            }
        }
    }

    public Action getUndoAction() {
        return undoAction;
    }

    public Action getRedoAction() {
        return redoAction;
    }

    private void updateActions() {
        undoAction.setEnabled(canUndo());
        undoAction.setLocalizedName(getUndoDescription());
        redoAction.setEnabled(canRedo());
        redoAction.setLocalizedName(getRedoDescription());
    }
}
