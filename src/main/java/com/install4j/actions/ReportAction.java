/*
 * Action that asks the project context to generate a report for the current project. The tooltip
 * describes an HTML report saved to disk, but producing and saving it happen in the context. The
 * constructor sets the label, tooltip, icon, an E shortcut with the menu modifier, and two-word
 * toolbar text.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.SvgIcon;
import com.install4j.GuiSupport;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ReportAction extends BaseAction {

    public static final SvgIcon reportIcon = GuiSupport.loadIconHolder("report.svg");
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyBindings.MENU_MASK);

    private ProjectContext frame;

    public ReportAction(ProjectContext frame) {
        super();
        this.frame = frame;
        setLocalizedName("Generate Project Report");
        putValue(Action.SHORT_DESCRIPTION, "Generate an HTML report for the current project and save it to disk");
        reportIcon.bindTo(this);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue("toolbarText", new String[] {"Project", "Report"});
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.generateReport();
    }
}
