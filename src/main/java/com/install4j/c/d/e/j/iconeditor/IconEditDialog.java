/*
 * Dialog that hosts an IconEditorPanel for a step context. setupControls builds the panel,
 * createCenterPanel shows it and setValue reloads its fields, while OK and Cancel are gated by the
 * panel's validity and modified state.
 */
package com.install4j.c.d.e.j.iconeditor;

import com.install4j.GuiSupport;
import com.install4j.ide.gui.config.editors.BaseEditDialog;
import com.install4j.ide.gui.config.steps.StepContext;

import javax.swing.JComponent;

public class IconEditDialog extends BaseEditDialog {

    private IconEditorPanel iconPanel;

    public IconEditDialog(StepContext stepContext) {
        super(stepContext.getOwnerWindow(), stepContext);
    }

    @Override
    protected String getTitleText() {
        return "Edit Icon";
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        // The panel is created here and returned by createCenterPanel, so setupControls has to run
        // before the center panel is built or that panel would be null.
        iconPanel = new IconEditorPanel((StepContext) getDialogOwner());
    }

    public IconEditorPanel getIconPanel() {
        return iconPanel;
    }

    @Override
    protected JComponent createCenterPanel() {
        return iconPanel;
    }

    @Override
    protected int getFrameWidth() {
        return 600;
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    @Override
    protected String getDialogName() {
        return null;
    }

    @Override
    public void setValue(Object v) {
        super.setValue(v);
        // Refilling the fields also clears the panel's modified flag, so a later cancel does not
        // ask about unchanged input.
        iconPanel.populateFields();
    }

    @Override
    protected void doOk() {
        // Returning without calling super.doOk keeps the dialog open while the input is invalid.
        if (!iconPanel.isInputValid()) {
            return;
        }

        super.doOk();
    }

    @Override
    protected void doCancel() {
        // Asks only when something was edited; declining to discard keeps the dialog open.
        if (iconPanel.isModified() && !GuiSupport.confirmDiscardChanges()) {
            return;
        }

        super.doCancel();
    }

}
