/*
 * Hosts the colorization list panel in a 600 by 400 selector dialog and adds an info label about
 * the available actions below the base center content. The list panel receives this dialog as its
 * parent and reports changes back to it through markModified.
 */
package com.welneria.internal.gui.colorization;

import com.welneria.internal.gui.InfoLabel;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.selector.SelectorDialog;
import com.welneria.internal.gui.selector.list.ListSelector;

import java.awt.Window;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class ColorizationsDialog extends SelectorDialog {

    public ColorizationsDialog(Window parent) {
        super(parent);
        initDialog();
    }

    protected ColorizationListPanel createListPanel() {
        return new ColorizationListPanel(this);
    }

    @Override
    protected JComponent createCenterPanel() {
        // Reuses the base center panel and appends to it, so the label follows whatever the base
        // class placed there.
        JComponent panel = super.createCenterPanel();

        // add info about available actions
        panel.add(new InfoLabel(Messages.get("colorization.actions.label")));

        return panel;
    }

    @Nls
    @Override
    protected String getTitleText() {
        return Messages.get("manage.colorizations.action");
    }

    @Override
    protected int getFrameWidth() {
        return 600;
    }

    @Override
    protected int getFrameHeight() {
        return 400;
    }

    @Override
    protected ListSelector<?> getModel() {
        // Builds a new list panel on each call.
        return createListPanel();
    }
}
