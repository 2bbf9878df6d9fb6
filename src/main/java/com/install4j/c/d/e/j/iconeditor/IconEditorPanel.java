/*
 * Binds the custom-icon panel to a step context. Settings are read from the context, and any edit
 * sets a modified flag that populateFields clears after loading. The validate helpers reject a
 * blank text field or an empty table: each shows an info message and moves focus to the offending
 * component.
 */
package com.install4j.c.d.e.j.iconeditor;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.GuiSupport;
import com.install4j.gui.icon.CustomIconPanel;
import com.install4j.gui.icon.IconSettings;
import com.install4j.ide.gui.config.steps.StepContext;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class IconEditorPanel extends CustomIconPanel {


    private StepContext context;
    private boolean modified;

    public IconEditorPanel(StepContext stepContext) {
        super(stepContext.getFrame());
        this.context = stepContext;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public void modified() {
        this.modified = true;
    }

    @Override
    public void populateFields() {
        super.populateFields();
        // Reset after the base class fills the fields, so the freshly loaded values count as
        // unmodified.
        this.modified = false;
    }

    @Override
    public IconSettings getIconSettings() {
        return context.getIconSettings();
    }

    @Override
    public void setIconSettings(IconSettings iconSettings) {

    }

    @Override
    protected String getCheckBoxLabel() {
        return "Customize icon";
    }

    protected boolean validateField(JTextField field, String fieldName) {
        // Whitespace-only text counts as blank; for example "  " fails and "a" passes.
        boolean blank = field.getText().trim().isEmpty();
        if (blank) {
            showRequiredMessage(fieldName, field);
            return false;
        }
        return true;
    }

    protected boolean validateSelector(TableSelector contentSelector, String label) {
        List contentItems = contentSelector.getRows();
        if (contentItems.isEmpty()) {
            showRequiredMessage(label, contentSelector);
            return false;
        }
        return true;
    }

    private void showRequiredMessage(String fieldName, JComponent component) {
        // With fieldName "icon file" the message reads "Please enter the icon file."; focus then
        // moves to the component so it can be filled in.
        GuiSupport.showInfo(getParentWindow(), "Please enter the " + fieldName + ".", null, 2);
        component.requestFocus();
    }

}
