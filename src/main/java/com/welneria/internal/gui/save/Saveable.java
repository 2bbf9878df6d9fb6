/*
 * Classifies an undoable edit by where it lies relative to the saved state.
 */
package com.welneria.internal.gui.save;

/**
 * Position of an undoable edit relative to the last save: the edit that undo would revert first,
 * the edit that redo would apply first, or any other edit.
 */
public enum Saveable {
    FIRST_UNDO, FIRST_REDO, OTHER
}
