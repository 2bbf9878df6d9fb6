/*
 * Open action for project files that starts in the directory the user last opened from and records
 * each new choice in the user state. The label, description and both icon sizes come from
 * overrides that the parent constructor reads. This constructor then adds a shortcut and two-word
 * toolbar text.
 */
package com.install4j.actions;

import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.SvgIcon;
import com.install4j.Install4JApplication;
import com.install4j.GuiSupport;
import com.install4j.gui.ProjectContext;
import com.install4j.config.ConfigPaths;

import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class OpenProjectAction extends OpenFileAction {

    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyBindings.MENU_MASK);

    private static final SvgIcon openIcon = GuiSupport.loadIconHolder("open_project.svg");

    public OpenProjectAction(ProjectContext frame) {
        super(frame);

        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue("toolbarText", new String[] {"Open", "Project"});
    }

    @Override
    protected String getName() {
        return "Open Project";
    }

    @Override
    protected String getDescription() {
        return "Open a previously saved project";
    }

    @Override
    protected Icon getSmallIcon() {
        return openIcon.getSmall();
    }

    @Override
    protected Icon getLargeIcon() {
        return openIcon.getLarge();
    }

    @Override
    protected File getInitialDirectory() {
        String directory = ConfigPaths.getInstance().getUserState().getDirectory();
        // A blank stored directory, including one of only spaces, falls back to the samples
        // directory, so with nothing stored the chooser opens among the samples.
        if (directory.trim().isEmpty()) {
            directory = Install4JApplication.getInstance().getSamplesDirectory().getPath();
        }
        return new File(directory);
    }

    @Override
    protected void saveDirectory(String directory) {
        // The parent calls this with the parent directory of the chosen file, before the project
        // is opened.
        ConfigPaths.getInstance().getUserState().setDirectory(directory);
    }

}
