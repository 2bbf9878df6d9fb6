/*
 * Menu action that shows the preferences through the project context. It carries the default icon
 * and a tooltip and keeps no state beyond the context.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.CommonIcons;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class PreferencesAction extends BaseAction {

    private static final Icon preferencesIcon = CommonIcons.DEFAULT;

    private ProjectContext frame;

    public PreferencesAction(ProjectContext frame) {
        this.frame = frame;
        setLocalizedName("Preferences");
        putValue(AbstractAction.SMALL_ICON, preferencesIcon);
        putValue(Action.SHORT_DESCRIPTION, "Preferences for install4j");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The context owns the preferences UI, and this action only forwards to it.
        frame.showPreferences();
    }
}
