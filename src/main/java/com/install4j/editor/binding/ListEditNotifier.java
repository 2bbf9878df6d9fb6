/*
 * Turns list operations (add, remove, move up, move down, enable or disable) into undoable edits
 * registered with the context's undo manager. Each method creates a new view activator and records
 * nothing when it is null. The rows, elements and description text come from the list selector,
 * and the edit objects receive them. The notifier itself does not change the list.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.undo.AddElementEdit;
import com.install4j.editor.binding.undo.EnabledEdit;
import com.install4j.editor.binding.undo.MoveDownEdit;
import com.install4j.editor.binding.undo.MoveUpEdit;
import com.install4j.editor.binding.undo.RemoveElementsEdit;

import java.util.List;

public class ListEditNotifier<E> {
    private ListSelector<E> editorHandler;
    private BindingContext configHandler;
    private ViewActivatorProvider viewActivatorProvider;

    /**
     * The provider is used in every notify method without a null check, so it must not be null.
     */
    public ListEditNotifier(ListSelector<E> handler, BindingContext ct, ViewActivatorProvider provider) {
        this.editorHandler = handler;
        this.configHandler = ct;
        this.viewActivatorProvider = provider;
    }

    public void notifyAdded(E element) {
        // The added element and the selector's "added" text are packed into an AddElementEdit that
        // targets the selector's display component.
        ViewActivator tab = viewActivatorProvider.createViewActivator();
        if (tab != null) {
            configHandler.getUndoManager().registerEdit(new AddElementEdit<>(element, editorHandler, tab, editorHandler.getDisplayComponent(), editorHandler.getUndoAddedText(element), configHandler));
        }
    }

    /**
     * The row indices and the elements are passed in parallel; the description counts the rows
     * through selectedRows.length.
     */
    public void notifyRemoved(int[] selectedRows, List<E> selectedElements) {
        ViewActivator tab = viewActivatorProvider.createViewActivator();
        if (tab != null) {
            configHandler.getUndoManager().registerEdit(new RemoveElementsEdit<>(selectedRows, selectedElements, editorHandler, tab, editorHandler.getDisplayComponent(), editorHandler.getUndoRemovedText(selectedRows.length, selectedElements), configHandler));
        }
    }

    /**
     * The rows given are the selection after the move, and the description counts them.
     */
    public void notifyMovedUp(int[] newSelectedRows, List<E> elements) {
        ViewActivator tab = viewActivatorProvider.createViewActivator();
        if (tab != null) {
            configHandler.getUndoManager().registerEdit(new MoveUpEdit<>(newSelectedRows, editorHandler, tab, editorHandler.getDisplayComponent(), editorHandler.getUndoMovedUpText(newSelectedRows.length, elements), configHandler));
        }
    }

    public void notifyMovedDown(int[] newSelectedRows, List<E> elements) {
        ViewActivator tab = viewActivatorProvider.createViewActivator();
        if (tab != null) {
            configHandler.getUndoManager().registerEdit(new MoveDownEdit<>(newSelectedRows, editorHandler, tab, editorHandler.getDisplayComponent(), editorHandler.getUndoMovedDownText(0, elements), configHandler));
        }
    }

    /**
     * The enabled flag picks the description: the enabled text gets no element list, while the
     * disabled text gets the selected elements.
     */
    public void notifyEnabledChanged(int[] selectedRows, List<E> selectedElements, boolean enabled) {
        ViewActivator tab = viewActivatorProvider.createViewActivator();
        if (tab != null) {
            configHandler.getUndoManager().registerEdit(new EnabledEdit<>(selectedRows, enabled, editorHandler, tab, editorHandler.getDisplayComponent(),
                    enabled ? editorHandler.getUndoEnabledText(selectedRows.length, null) : editorHandler.getUndoDisabledText(selectedRows.length, selectedElements), configHandler));
        }
    }

    /**
     * These accessors let subclasses such as ElementEditor build their own edits from the same
     * selector, context and provider.
     */
    protected ListSelector<E> getEditorHandler() {
        return editorHandler;
    }

    protected BindingContext getConfigHandler() {
        return configHandler;
    }

    protected ViewActivatorProvider getViewActivatorProvider() {
        return viewActivatorProvider;
    }
}
