/*
 * Action that starts a new project, either in a separate window or by replacing the project in the
 * current window. The user first chooses a new window or cancel. The in-place path asks the
 * context to confirm discarding changes, then loads a fresh root configuration and shows it.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.ChoiceResult;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.SvgIcon;
import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;
import com.install4j.gui.ProjectContext;
import com.install4j.config.ProjectConfig;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class NewProjectAction extends BaseAction {

    private static final KeyStroke newProjectKey = KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyBindings.MENU_MASK);
    private static final SvgIcon newProjectIcon = GuiSupport.loadIconHolder("new_project.svg");

    private ProjectContext frame;

    public NewProjectAction(ProjectContext frame) {
        this.frame = frame;
        setLocalizedName("New Project");
        putValue(Action.SHORT_DESCRIPTION, "Create a new project");
        newProjectIcon.bindTo(this);
        putValue(Action.ACCELERATOR_KEY, newProjectKey);
        putValue("toolbarText", new String[] {"New", "Project"});
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only cancel and new window are named here, so any other result falls through to the
        // in-place branch below.
        ChoiceResult result = GuiSupport.showChoice(frame.getFrame(), "Open new project in new window?", null, ChoiceResult.NEW_WINDOW, ChoiceResult.CANCEL,
                3);

        if (result == ChoiceResult.CANCEL) {
            return;
        }
        if (result == ChoiceResult.NEW_WINDOW) {
            // The null is cast to String to select that overload of openNewWindow.
            Install4JApplication.getInstance().openNewWindow((String) null);
        } else {
            if (!frame.confirmDiscardChanges()) {
                return;
            }
            // An exception while creating, loading or showing the configuration is only printed to
            // standard error, and no dialog is shown.
            try {
                ProjectConfig config = ProjectConfig.createRootElement();
                frame.loadProjectConfig(config);
                frame.showProject();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
    }
}
