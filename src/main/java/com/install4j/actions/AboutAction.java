/*
 * Menu action that opens the about dialog for the project window it was built with. The
 * constructor sets its label, the default small icon and a tooltip.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.CommonIcons;
import com.install4j.gui.AboutDialog;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class AboutAction extends BaseAction {

    private static final Icon aboutIcon = CommonIcons.DEFAULT;

    private ProjectContext frame;

    public AboutAction(ProjectContext frame) {
        this.frame = frame;
        setLocalizedName("About install4j");
        putValue(AbstractAction.SMALL_ICON, aboutIcon);
        putValue(Action.SHORT_DESCRIPTION, "Displays information about install4j");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on every trigger, so nothing carries over from one opening to the
        // next.
        new AboutDialog(frame).setVisible(true);
    }
}
