/*
 * Editing-session services for bound components: stopping and querying edits, suppressing undo,
 * reaching the undo manager, and activating a view item.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.view.ViewSelectorItem;

public interface BindingContext {
    void stopEditing();

    boolean isEditing();

    void setUndoSuppressed(boolean value);

    UndoableBindings getUndoManager();

    void activateItem(ViewSelectorItem item);
}
