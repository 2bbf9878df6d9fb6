/*
 * Action that starts a test-installer build through the project context. The tooltip describes an
 * incremental build of the first suitable media file for testing. The constructor sets the label,
 * tooltip, icon, a T shortcut with the menu modifier, and two-word toolbar text.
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
import javax.swing.KeyStroke;

public class TestInstallerAction extends BaseAction {

    public static final SvgIcon testInstallerIcon = GuiSupport.loadIconHolder("test_installer.svg");
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyBindings.MENU_MASK);

    private ProjectContext frame;

    public TestInstallerAction(ProjectContext frame) {
        super();
        this.frame = frame;
        setLocalizedName("Test installer");
        putValue(Action.SHORT_DESCRIPTION, "Tests the installer with an incremental build of the first suitable media file");
        testInstallerIcon.bindTo(this);
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue("toolbarText", new String[] {"Test", "Installer"});
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Uses the same entry point as the build and dry-run actions; only the build type differs.
        frame.runBuild(BuildType.TEST_INSTALLER);
    }
}
