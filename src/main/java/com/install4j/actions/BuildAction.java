/*
 * Toolbar and menu action that starts a full build of the current project through the shared
 * project context. The constructor stores the context and then calls the overridable init, which
 * sets the label, tooltip, tinted icon, shortcut and two-word toolbar text. Subclasses override
 * init to set up their own state before these values are applied.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.IconColors;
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

public class BuildAction extends BaseAction {
    private static final SvgIcon buildIcon = GuiSupport.loadIconHolder("build_now.svg").tinted(IconColors.ENABLED);
    public static final Icon LARGE_ICON = GuiSupport.loadLargeIcon("build_now_large.svg").tinted(IconColors.ENABLED);
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyBindings.MENU_MASK);

    private ProjectContext frame;

    public BuildAction(ProjectContext frame) {
        super();
        this.frame = frame;
        // init runs from the constructor, so a subclass's init override runs before that
        // subclass's own constructor body; the context is already stored by then.
        init();
    }

    protected void init() {
        setLocalizedName("Build Project");
        putValue(Action.SHORT_DESCRIPTION, "Builds the current project");
        buildIcon.bindTo(this);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue("toolbarText", new String[] {"Build", "Project"});
    }

    protected ProjectContext getFrame() {
        return frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.runBuild(BuildType.BUILD);
    }
}
