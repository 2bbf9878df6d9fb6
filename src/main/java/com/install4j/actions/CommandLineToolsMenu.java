/*
 * Submenu action that groups two command line tools entries: one reveals the tools directory and
 * one installs links to the tools. The constructor stores the frame before calling init, because
 * init builds the install-links action from that frame. The parent class then finishes its own
 * setup, and populateMenu adds the reveal entry first and the install entry second.
 */
package com.install4j.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.SubMenuAction;
import com.welneria.internal.gui.SvgIcon;
import com.install4j.gui.ProjectContext;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

public class CommandLineToolsMenu extends SubMenuAction {

    private static final SvgIcon toolsIcon = Actions.TOOLS;
    private RevealToolsAction revealAction;
    private InstallSymlinksAction installLinksAction;
    private ProjectContext frame;

    public CommandLineToolsMenu(ProjectContext frame) {
        super(false);
        this.frame = frame;
        init();
        setLocalizedName("Command Line Tools");
        putValue(Action.SHORT_DESCRIPTION, "Show or install command line tools for install4j");
        toolsIcon.bindTo(this);
        putValue("toolbarText", new String[]{"Tools"});
    }

    @Override
    public String getTitle() {
        return "Command Line Tools";
    }

    @Override
    protected Icon getIcon() {
        return toolsIcon.getSmall();
    }

    @Override
    protected void init() {
        revealAction = new RevealToolsAction();
        installLinksAction = new InstallSymlinksAction(frame);
        super.init();
    }

    @Override
    protected void populateMenu(JMenu menu) {
        menu.add(revealAction);
        menu.add(installLinksAction);
    }
}
