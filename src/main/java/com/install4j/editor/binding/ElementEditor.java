/*
 * Adds renaming to the list notifier. A name change registers a TextEdit with the undo manager,
 * but only if the provider yields a view activator.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.editor.binding.undo.TextEdit;

import org.jetbrains.annotations.NotNull;

public class ElementEditor<E extends ConfigSection> extends ListEditNotifier<E> {
    public ElementEditor(ListSelector<E> handler, BindingContext ct, ViewActivatorProvider provider) {
        super(handler, ct, provider);
    }

    public void onNameChanged(@NotNull E element, @NotNull String name) {
        // A null activator means no edit is recorded for the rename.
        ViewActivator tab = getViewActivatorProvider().createViewActivator();
        if (tab != null) {
            BindingContext ct = getConfigHandler();
            ListSelector<E> listHandler = getEditorHandler();
            ct.getUndoManager().registerEdit(new TextEdit<>(element, name, listHandler, tab, listHandler.getDisplayComponent(), listHandler.getUndoEditedText(element), ct));
        }
    }


}
