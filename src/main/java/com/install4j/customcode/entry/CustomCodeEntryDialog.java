/*
 * Dialog for defining one custom code entry, opened from the custom code step. The inherited
 * EntryTypeDialog offers the kinds from CustomCodeEntryKind and uses the title, width and help id
 * supplied here. The step's frame serves as both the parent window and a further argument to the
 * superclass.
 */
package com.install4j.customcode.entry;

import com.install4j.editor.model.EntryType;
import com.install4j.editor.model.EntryTypeDialog;
import com.install4j.gui.steps.installer.CustomCodeStep;

import java.util.Arrays;
import java.util.List;

public class CustomCodeEntryDialog extends EntryTypeDialog {

    private static final String helpId = "install4j.steps.installer.dialogs.customCodeEntry";
    private static final int frameWidth = 550;

    public CustomCodeEntryDialog(CustomCodeStep customCodeStep) {
        super(customCodeStep.getFrame().getFrame(), customCodeStep, customCodeStep.getFrame());
        initComponents();
    }

    @Override
    protected List<? extends EntryType> getEntryTypes() {
        // The kinds are passed in enum declaration order, from CLASS_FILE to RESOURCE.
        return Arrays.asList(CustomCodeEntryKind.values());
    }

    @Override
    protected String getTitleText() {
        return "Define Custom Code Entry";
    }

    @Override
    protected int getFrameWidth() {
        return frameWidth;
    }

    @Override
    protected String getHelpId() {
        return helpId;
    }
}
