/*
 * Action that shows the application's command line tools directory in the system file browser. The
 * application supplies the directory at the moment of the click, and the utility call does the
 * revealing.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.CommonIcons;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RevealToolsAction extends BaseAction {

    public RevealToolsAction() {
        super();
        setLocalizedName("Reveal Command Line Tools In Finder");
        putValue(Action.SHORT_DESCRIPTION, "Reveal the directory of the command line tools in the Finder");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Util.showPath(Install4JApplication.getInstance().getCommandLineToolsDirectory().getPath());
    }
}
