/*
 * Build action that can switch into a stop mode, so one action both starts and stops a build. It
 * begins in build mode, which init sets before the parent's setup runs. useStopMode changes the
 * mode and replaces the label, tooltip, icon, shortcut and toolbar text. Only another call to init
 * switches it back.
 */
package com.install4j.actions;

import com.welneria.internal.gui.IconColors;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.SvgIcon;
import com.install4j.GuiSupport;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class StopBuildAction extends BuildAction {

    private static final SvgIcon stopIcon = GuiSupport.loadIconHolder("stop_build.svg").tinted(IconColors.STOP);
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyBindings.MENU_MASK);

    private BuildMode mode;

    public StopBuildAction(ProjectContext frame) {
        super(frame);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null mode would throw here; init, run from the parent constructor, sets it first.
        switch (mode) {
            case BUILD:
                super.actionPerformed(e);
                break;
            case STOP:
                getFrame().stopBuild();
                break;
        }
    }

    public boolean isStopping() {
        return mode == BuildMode.STOP;
    }

    @Override
    public void init() {
        // The mode is set before super.init so the build state exists as soon as the parent
        // finishes its setup.
        mode = BuildMode.BUILD;
        super.init();
    }

    public void useStopMode() {
        mode = BuildMode.STOP;
        setLocalizedName("Stop Build");
        putValue(Action.SHORT_DESCRIPTION, "Stops the current build");
        stopIcon.bindTo(this);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue("toolbarText", new String[]{"Stop", "Build"});
    }

    private enum BuildMode {
        BUILD, STOP
    }
}
