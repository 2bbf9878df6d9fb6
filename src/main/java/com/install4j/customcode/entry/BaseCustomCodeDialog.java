/*
 * Base for dialogs that search the classes of the project's configured custom code. refreshEntries
 * turns each custom code path entry into a class source and collects them in a ClassPath. It hands
 * that ClassPath to the inherited search, together with the subclass's filter from scanClasses and
 * its label from startSearch. The entry list used for the last scan is cached, so a repeat call
 * with an unchanged configuration and a non-empty result list just shows the dialog again. Clicks
 * on the Refresh button go to refresh(), and all other actions go to the superclass.
 */
package com.install4j.customcode.entry;

import com.welneria.internal.classpath.AbstractClassSource;
import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.classpath.ClassFilter;
import com.welneria.internal.classpath.ClassPath;
import com.welneria.internal.classpath.ClassSearchDialog;
import com.welneria.internal.classpath.DirectoryClassSource;
import com.welneria.internal.classpath.FileClassSource;
import com.welneria.internal.classpath.JarClassSource;
import com.install4j.GuiSupport;
import com.install4j.config.application.CustomCode;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.gui.ProjectContext;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class BaseCustomCodeDialog extends ClassSearchDialog {

    private static final Icon refreshIcon = GuiSupport.loadSmallIcon("refresh.svg");

    private ProjectContext project;
    /**
     * Copy of the entries used for the last scan, compared with equals in refreshEntries to skip
     * rescanning. It is null until the first scan, which therefore always rescans.
     */
    private List<PathEntry> lastEntries;
    private JButton refreshButton;

    protected BaseCustomCodeDialog(Window owner, ProjectContext project) {
        super(owner);
        this.project = project;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == refreshButton) {
            refresh();
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    public ClassEntry refreshEntries(String dialogTitle) {
        List<PathEntry> entries = project.getProject().getMedia().getCustomCode().getHandlers();
        // Reuse needs both an earlier non-empty result and an equal entry list. An empty list
        // model always starts a new scan, even when the entries are unchanged.
        if (getListModel().getSize() > 0 && entries.equals(lastEntries)) {
            // already current
            setTitle(dialogTitle);
            // shouldShowResult lets a subclass suppress showing, for example to warn instead. In
            // that case null is returned, meaning nothing was chosen.
            return shouldShowResult() ? showAndGet() : null;
        }
        // A new list is stored, so later changes to the project's own list cannot make the cached
        // value compare equal.
        lastEntries = new ArrayList<>(entries);
        ClassPath classSources = new ClassPath();
        for (PathEntry entry : entries) {
            AbstractClassSource classSource = null;
            // File, directory and archive entries each map to exactly one class source. A scan
            // directory entry instead expands into one JAR source per archive it lists. Any other
            // entry type adds nothing.
            if (entry instanceof CustomCode.FileEntry) {
                classSource = new FileClassSource();
            } else if (entry instanceof CustomCode.DirectoryEntry) {
                classSource = new DirectoryClassSource();
            } else if (entry instanceof CustomCode.ArchiveEntry) {
                classSource = new JarClassSource();
            }
            if (classSource != null) {
                String toResolve = entry.resolveAgainst(".");
                // The path is resolved against "." and then passed with the entry to
                // LauncherFiles.resolveFile. The path of the resulting file becomes the source
                // path.
                String resolvedEntry = LauncherFiles.resolveFile(toResolve, entry).getPath();
                classSource.setSourcePath(resolvedEntry);
                classSources.add(classSource);
            } else if (entry instanceof CustomCode.ScanDirectoryEntry) {
                File[] files = ((CustomCode.ScanDirectoryEntry)entry).listArchiveFiles();
                // A null listing adds no sources for this entry and does not stop the loop.
                if (files != null) {
                    for (File file : files) {
                        classSource = new JarClassSource();
                        classSource.setSourcePath(file.getPath());
                        classSources.add(classSource);
                    }
                }
            }
        }
        return super.search(classSources, scanClasses(), dialogTitle, startSearch(), false);
    }

    protected abstract String startSearch();

    protected abstract ClassFilter scanClasses();

    @Override
    protected void setupControls() {
        super.setupControls();
        // setupEventHandlers dereferences this field to register the listener, so it must run
        // after setupControls has created the button.
        refreshButton = new JButton("Refresh", refreshIcon);
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        refreshButton.addActionListener(this);
    }

    @Override
    protected JComponent getAdditionalComponent() {
        return refreshButton;
    }
}
