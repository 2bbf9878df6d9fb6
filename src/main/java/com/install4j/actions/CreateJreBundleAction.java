/*
 * Menu action that hands JRE bundle creation to the project context and passes the context's own
 * window as the parent for that step.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.CommonIcons;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CreateJreBundleAction extends BaseAction {

    private ProjectContext frame;

    public CreateJreBundleAction(ProjectContext frame) {
        super();
        this.frame = frame;
        setLocalizedName("Create a JRE Bundle");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT);
        putValue(Action.SHORT_DESCRIPTION, "Create a JRE bundle from an existing JRE");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The same context supplies both the handler and its window, so the action keeps no other
        // state.
        frame.createJreBundle(frame.getFrame());
    }
}
