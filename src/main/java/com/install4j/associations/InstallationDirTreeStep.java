/*
 * A Java invocation panel for the launcher wizard that edits class path and module path entries
 * relative to the installation directory. The entry editor collects class path data for the file
 * set of the current launcher config. The class path and module lists use the accept-all editors,
 * so every entry type is allowed and files stay unresolved. Cell editors for both lists are built
 * on demand by factories.
 */
package com.install4j.associations;

import com.install4j.gui.launcher.JavaInvocationConfigPanel;
import com.install4j.editor.entries.ClassPathEditor;
import com.install4j.editor.entries.ModulePathEditor;
import com.install4j.b.b.classpath.ClassPathVisitor;
import com.install4j.config.launcher.ClasspathCollector;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.editors.cells.ClassPathCellEditor;
import com.install4j.ide.gui.editors.cells.ModuleCellEditor;
import com.install4j.ide.steps.launchers.LauncherWizard;
import com.jidesoft.grid.CellEditorFactory;

public class InstallationDirTreeStep extends JavaInvocationConfigPanel {
    private ProjectContext project;

    public InstallationDirTreeStep(LauncherWizard editor, ProjectContext project) {
        super(editor);
        // Set before initPage, so the factories and entry editor created during page setup can use
        // the project.
        this.project = project;
        initPage();
    }

    @Override
    protected ClassPathVisitor createEntryEditor() {
        // The file set is read through a supplier, so it comes from the launcher config current at
        // each call, not at construction.
        return new ClasspathCollector(project, () -> ((LauncherWizard) getOwner()).getLauncherConfig().getFileset());
    }

    @Override
    protected String getExeDirVariable() {
        return "installer:sys.installationDir";
    }

    @Override
    protected CellEditorFactory getClassPathCellEditorFactory() {
        // Each call creates a fresh cell editor for string values.
        return () -> new ClassPathCellEditor(String.class, getEditor(), false, false, false);
    }

    @Override
    protected CellEditorFactory getModuleCellEditorFactory() {
        return () -> new ModuleCellEditor(String.class, project);
    }

    /**
     * Class path entries of every type are accepted.
     */
    @Override
    protected ClassPathEditor createClassPathList() {
        return new AcceptAllFileFilter(this);
    }

    /**
     * Module path entries of every type are accepted.
     */
    @Override
    protected ModulePathEditor createModuleList() {
        return new AcceptAllDirectoryFilter(this);
    }

}
