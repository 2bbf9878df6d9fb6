/*
 * Action bound to F1 that opens the help system at the topic the project context reports as
 * current.
 */
package com.install4j.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.BaseAction;
import com.install4j.Install4JApplication;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class HelpAction extends BaseAction {

    /**
     * F1 with no modifier mask, so the bare key triggers it.
     */
    private static final KeyStroke helpKey = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);

    private ProjectContext frame;

    public HelpAction(ProjectContext frame) {
        super();
        this.frame = frame;
        setLocalizedName("Help Contents");
        Actions.HELP.bindTo(this);
        putValue(Action.SHORT_DESCRIPTION, "Help system for install4j");
        putValue(Action.ACCELERATOR_KEY, helpKey);
        // Here the toolbar text is a single string, where the other actions use an array of words.
        putValue("toolbarText", "Help");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String topic = frame.getHelpTopic();
        Install4JApplication.getInstance().getHelp().showTopic(topic);
    }
}
