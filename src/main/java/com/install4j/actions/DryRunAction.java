/*
 * Action that starts a dry-run build of the current project through the project context, the same
 * way the build action starts a full build. The constructor sets the label, tooltip, icon, a
 * shortcut and two-word toolbar text.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.SvgIcon;
import com.install4j.GuiSupport;
import com.install4j.gui.ProjectContext;
import com.install4j.compiler.BuildType;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class DryRunAction extends BaseAction {

    public static final SvgIcon dryRunIcon = GuiSupport.loadIconHolder("dry_run.svg");
    public static final Icon LARGE_ICON = GuiSupport.loadLargeIcon("dry_run_large.svg");
    /**
     * Same key as the build shortcut with Alt added to the menu modifier, so the two shortcuts
     * differ only by Alt.
     */
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyBindings.MENU_MASK | KeyEvent.ALT_DOWN_MASK);

    private ProjectContext frame;

    public DryRunAction(ProjectContext frame) {
        super();
        this.frame = frame;
        setLocalizedName("Dry Run of Project Build");
        putValue(Action.SHORT_DESCRIPTION, "Makes a dry run of the build for the current project");
        dryRunIcon.bindTo(this);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue("toolbarText", new String[]{"Dry", "Run"});
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.runBuild(BuildType.DRY_RUN);
    }
}
