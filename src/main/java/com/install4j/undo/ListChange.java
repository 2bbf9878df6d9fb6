/*
 * Makes replacing the children of a FormComponentContainer undoable. Both the old and the new
 * child lists are kept; undo and redo set the container's children to one of them and reload the
 * list editor.
 */
package com.install4j.undo;

import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.FormComponentContainer;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.forms.ComponentListEditor;

import java.util.List;

import javax.swing.JButton;

/**
 * Undoable replacement of the children of a {@link FormComponentContainer}.
 */
public class ListChange extends ConfigUndoableEdit {
    private final FormComponentContainer target;
    private final List<BeanConfig> oldList;
    private final List<BeanConfig> newList;
    private ComponentListEditor refresher;

    public ListChange(FormComponentContainer target, List<BeanConfig> oldList, List<BeanConfig> newList, ComponentListEditor refresher, JButton undoButton,
                      ViewActivator initialViewState, String nameBase, BindingContext bindingContext) {
        // Unlike the grid and variable edits, this constructor passes no flag for suppressing
        // undo.
        super(nameBase, initialViewState, undoButton, bindingContext);
        this.target = target;
        this.oldList = oldList;
        this.newList = newList;
        this.refresher = refresher;
    }


    @Override
    protected void undoChange() {
        applyList(oldList);
    }

    @Override
    protected void redoChange() {
        applyList(newList);
    }

    /**
     * The children are set before the editor reloads, so the reload shows the list just applied.
     */
    private void applyList(List<BeanConfig> list) {
        target.setChildren(list);
        refresher.reload();
    }
}
