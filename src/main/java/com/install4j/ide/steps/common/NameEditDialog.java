/*
 * Runs a chain of input dialogs. First it asks for the name, repeating until the name is
 * acceptable, then optionally for the ID, repeating until that ID is unused. Cancelling any prompt
 * returns false and leaves the item untouched; otherwise the ID and then the name are written to
 * the item.
 */
package com.install4j.ide.steps.common;

import com.install4j.GuiSupport;
import com.install4j.config.BuildConfigBase;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.common.items.ItemListModel;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks for a new name of an item of a step's list, and with idEditable for its ID as well, until
 * the answers are unique among the items or the user cancels.
 */
public class NameEditDialog {
    /**
     * @return whether the item was changed
     */
    public static boolean showNameDialog(Component parent, String message, BuildConfigBase item, ItemListModel<?> model,
                                         boolean idEditable, ProjectContext context, boolean emptyAllowed) {
        String oldName = item.getName(false);
        String name = ask(parent, message, oldName);
        // && binds tighter than ||, so a name is rejected when it is empty and empty names are
        // forbidden, or when another item already uses it.
        while (name != null && (!emptyAllowed && name.isEmpty() || !model.isNameUnique(name, item))) {
            GuiSupport.showMessage(parent, name.isEmpty() ? "The name must not be empty." : "The name \"" + name + "\" is already used.", null, JOptionPane.ERROR_MESSAGE);
            name = ask(parent, message, name);
        }
        if (name == null) {
            return false;
        }
        String oldId = item.getCustomizedId();
        String id = oldId;
        if (idEditable) {
            id = ask(parent, "Please enter the ID:", oldId);
            // Keeping the old ID is always accepted, with no uniqueness check.
            while (id != null && !id.equals(oldId) && !model.isIdUnique(id, item)) {
                GuiSupport.showMessage(parent, "The ID \"" + id + "\" is already used.", null, JOptionPane.ERROR_MESSAGE);
                id = ask(parent, "Please enter the ID:", id);
            }
            if (id == null) {
                return false;
            }
            item.setCustomizedId(id);
        }
        item.setName(name);
        // Answers are trimmed, so entering " Foo " for an item named "Foo" with an unchanged ID
        // returns false.
        return !name.equals(oldName) || !id.equals(oldId);
    }

    private static String ask(Component parent, String message, String value) {
        String answer = (String) JOptionPane.showInputDialog(parent, message, null, JOptionPane.QUESTION_MESSAGE, null, null, value);
        return answer != null ? answer.trim() : null;
    }
}
