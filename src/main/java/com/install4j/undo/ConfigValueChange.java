/*
 * Makes the change of one TypedVariable's value undoable. The constructor records the value from
 * before the edit; undo first captures the current value as the redo value and then restores the
 * old one. Both directions reload the variable tree so the display shows the value just set.
 */
package com.install4j.undo;

import com.install4j.config.variable.TypedVariable;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.gui.views.components.variablechooser.VariableTree;

import javax.swing.JButton;

public class ConfigValueChange extends ConfigUndoableEdit {
    private TypedVariable config;
    private String oldValue;
    private String newValue;
    private VariableTree tree;

    public ConfigValueChange(TypedVariable config, String oldValue, JButton undoButton,
                             ViewActivator initialViewState, VariableTree tree,
                             String name, BindingContext bindingContext, boolean forceUndoSupressed) {
        super(name, initialViewState, undoButton, bindingContext, forceUndoSupressed);
        this.config = config;
        this.oldValue = oldValue;
        this.tree = tree;
    }

    @Override
    protected void undoChange() {
        // The redo value is taken at undo time, so redo reapplies whatever the variable held when
        // it was last undone.
        newValue = config.getValue();
        applyValue(oldValue);
    }

    @Override
    protected void redoChange() {
        applyValue(newValue);
    }

    private void applyValue(String val) {
        // The value is set before the tree reloads, so the reload shows the new value.
        config.setValue(val);
        tree.reload();
    }
}
