/*
 * Menu action that launches the external update checker and tells the user when it cannot start.
 * The checker is initialised with the application instance before each start attempt. A false
 * result means another checker is already running, and an IOException is printed and shown as a
 * generic error.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.update.UpdateChecker;
import com.install4j.Install4JApplication;
import com.install4j.GuiSupport;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class CheckUpdateAction extends BaseAction {

    private ProjectContext frame;

    public CheckUpdateAction(ProjectContext frame) {
        super();
        this.frame = frame;
        setLocalizedName("Check For Update");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        UpdateChecker.init(Install4JApplication.getInstance());
        try {
            // The system property marks this launch as coming from the running application; the
            // last two arguments are passed as false and null.
            if (!UpdateChecker.startUpdater("5087", new String[]{"-Dinstall4j.launchedFromApplication=true"}, false, null)) {
                GuiSupport.showInfo(frame.getFrame(), "Update checker cannot be started", "Another update checker is currently running. Please switch to the " +
                        "updater window.\n\nIf you cannot find an updater window, please wait a few seconds and try again.", 0);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            GuiSupport.showInfo(frame.getFrame(), "There was an error launching the updater.", null, 0);
        }
    }
}
