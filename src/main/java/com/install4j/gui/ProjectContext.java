/*
 * Ties one project window to the ProjectConfig it edits: steps register here by class, actions are
 * created here on demand, and the undo manager, status bar and build state live here for the
 * window's life. loadProjectConfig replaces the project, resets the per-project state and tells
 * the listeners, and showProject then rebuilds the window. The modified flag is kept in step with
 * undo through noteEvent and setUndoSuppressed, and saving, auto save every five minutes, file
 * choosers rooted in the project's directory and a background build thread all use the current
 * project.
 */
package com.install4j.gui;

import com.install4j.c.d.b.variablechooser.ChooserContext;
import com.install4j.c.d.b.variablechooser.TextVariableChooser;
import com.install4j.GuiSupport;
import com.install4j.compiler.BuildType;
import com.install4j.compiler.JdkJreBuilder;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.config.ConfigPaths;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.dsl.annotations.ConfigChangeEvent;
import com.install4j.dsl.annotations.ConfigChangeListener;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.gui.launcher.ChooserFactory;
import com.install4j.launcher2.BuildException;
import com.install4j.report.ReportOptions;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.security.CertificateChain;
import com.install4j.steps.AbstractStep;
import com.install4j.steps.BuildStep;
import com.install4j.steps.MainWindow;
import com.install4j.steps.WizardStep;
import com.install4j.variables.ComponentFactory;
import com.welneria.internal.gui.GuiContext;
import com.welneria.internal.gui.ProgressRunner;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.Nullable;

/**
 * An open project together with the steps of its editor, which registers each step here. It also
 * holds the window's undo manager, its actions and the modified state of the project.
 */
public class ProjectContext implements BindingContext, ChooserContext, ComponentFactory, ChooserFactory, GuiContext {
    private ProjectConfig project;
    private final JFrame frame;
    /**
     * One step per class: registering a second step of the same class replaces the first.
     */
    private final Map<Class<?>, Object> steps = new HashMap<>();
    private final StepRegistry stepRegistry = new StepRegistry();
    private final List<ConfigChangeListener> configChangeListeners = new ArrayList<>();
    private final Map<Class<?>, Action> actions = new HashMap<>();
    private final UndoableBindings undoManager = new UndoableBindings(this);
    private final StatusBar statusBar = new StatusBar();
    /**
     * Passed to every MediaBuilder this context creates, so keys unlocked in one build stay
     * available to the next.
     */
    private final Map<SigningPlatform, CertificateChain> signingKeys = new HashMap<>();
    private BuildTab buildTab;
    private MediaBuilder mediaBuilder;
    private boolean modified;
    // A change since the last save that made no undo entry: no undo or redo position is the saved file then
    private boolean changedWithoutUndo;
    // What the current event did: changed the project, and registered, undid or redid an edit
    private boolean eventChanged;
    private boolean eventRecorded;
    /**
     * Null until a directory is chosen, and reset to null when another project is loaded.
     */
    private File lastDirectory;
    private boolean modalDialogShowing;
    /**
     * 5 * 60 * 1000 ms is five minutes. The timer is started only when there is a frame, since
     * autoSave reads it.
     */
    private final Timer autoSaveTimer = new Timer(5 * 60 * 1000, e -> autoSave());

    public ProjectContext(ProjectConfig project) {
        this(project, null);
    }

    public ProjectContext(ProjectConfig project, JFrame frame) {
        this.project = project;
        this.frame = frame;
        if (frame != null) {
            autoSaveTimer.start();
        }
    }

    /**
     * The main window of the project, the parent of its dialogs.
     */
    public JFrame getFrame() {
        return frame;
    }

    public ProjectConfig getProject() {
        return project;
    }

    public ProjectConfig getProjectConfig() {
        return project;
    }

    /**
     * The directory of the project file, against which relative paths are resolved.
     */
    public File getBaseDirectory() {
        return project.getFile() == null ? null : project.getFile().getParentFile();
    }

    /**
     * The directory that file choosers open in: the last one chosen, at first the project's.
     */
    public File getLastDirectory() {
        // A set lastDirectory wins; without one, a project that has no file gives null, and
        // otherwise the project file's directory is used.
        return lastDirectory != null || project.getFile() == null ? lastDirectory : getBaseDirectory();
    }

    public void setLastDirectory(File lastDirectory) {
        this.lastDirectory = lastDirectory;
    }

    /**
     * Registers an editor step under its title.
     */
    public void addStep(Object step, String title) {
        // Both maps are keyed by the step's runtime class, so getStep and getTitle must be asked
        // with that exact class, not a supertype.
        steps.put(step.getClass(), step);
        stepRegistry.titles.put(step.getClass(), title);
    }

    /**
     * The registered step of this class, or null.
     */
    public <T> T getStep(Class<T> stepClass) {
        // A class not yet registered makes every registered AbstractStep run lateInit, which can
        // register sub-steps; iterating over a copy keeps the map from changing under the loop. If
        // the class is still missing afterwards, the cast gives null and null is returned.
        if (!steps.containsKey(stepClass)) {
            // sub-steps are registered when their step is built
            for (Object step : new ArrayList<>(steps.values())) {
                if (step instanceof AbstractStep abstractStep) {
                    abstractStep.lateInit();
                }
            }
        }
        T step = stepClass.cast(steps.get(stepClass));
        // a step builds its components when it is first shown; callers that read them get them built
        if (step instanceof WizardStep wizardStep) {
            wizardStep.lateInit();
        } else if (step instanceof AbstractStep abstractStep) {
            abstractStep.initialize();
        }
        return step;
    }

    @Override
    public ProjectContext getProjectContext() {
        return this;
    }

    @Override
    public ProjectConfig getBaseConfig() {
        return project;
    }

    /**
     * Text fields of the project's dialogs get a variable chooser button beside them.
     */
    @Override
    public JComponent createComponent(JTextField textField) {
        return TextVariableChooser.createButton(textField, this);
    }

    @Override
    public JComponent createComponent(JTextField textField, boolean compile) {
        return TextVariableChooser.createButton(textField, this);
    }

    /**
     * Listeners told when another project takes the place of this one.
     */
    public void addConfigChangeListener(ConfigChangeListener listener) {
        configChangeListeners.add(listener);
    }

    public StepRegistry getStepRegistry() {
        return stepRegistry;
    }

    @Override
    public UndoableBindings getUndoManager() {
        return undoManager;
    }

    public UndoableBindings getBindings() {
        return undoManager;
    }

    /**
     * The window's action of this class, created on first use with this context as its argument.
     */
    public <T extends Action> T getAction(Class<T> actionClass) {
        // Actions are cached by class; the class needs a public constructor taking a
        // ProjectContext, because getConstructor finds only public ones. If construction fails,
        // computeIfAbsent stores nothing and the IllegalArgumentException names the class.
        return actionClass.cast(actions.computeIfAbsent(actionClass, c -> {
            try {
                return actionClass.getConstructor(ProjectContext.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(actionClass.getName(), e);
            }
        }));
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * The tab of the build that runs or ran last, or null.
     */
    public BuildTab getBuildTab() {
        return buildTab;
    }

    /**
     * Reloads the registered steps from the project, after it was changed outside of them.
     */
    public void refresh() {
        for (Object step : steps.values()) {
            // Only initialized steps reload; the others are left untouched.
            if (step instanceof AbstractStep abstractStep && abstractStep.isInitialized()) {
                abstractStep.loadSelectedItems();
            }
        }
    }

    /**
     * Builds the media files on a background thread, with the options and the log of the
     * registered Build step, which the window shows. Key stores unlocked for signing are kept for
     * later builds.
     */
    public void runBuild(BuildType buildType) {
        BuildStep buildStep = getStep(BuildStep.class);
        List<InstallerConfigBase> mediaFiles = buildStep.getMediaFilesToBuild(buildType);
        // Only a test installer build stops on a null media list, with a message instead of a
        // build.
        if (buildType == BuildType.TEST_INSTALLER && mediaFiles == null) {
            GuiSupport.showMessage(frame, "Nothing to test", "The project has no installer media file for this platform.", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (frame instanceof MainWindow mainWindow) {
            // the build writes its log into the Build step
            mainWindow.selectStep(buildStep);
        }
        MediaBuilder builder = new MediaBuilder(project, buildStep, buildStep.createCompilerConfig(buildType), mediaFiles, signingKeys);
        // Kept so that stopBuild can cancel this builder; the build tab is replaced with one that
        // formats this build's messages.
        mediaBuilder = builder;
        buildTab = new BuildTab(builder);
        // Controls are disabled on the event thread before the worker starts and enabled again
        // from it through invokeLater, since Swing components must be touched only on the event
        // thread.
        buildStep.disableBuildControls();
        long start = System.currentTimeMillis();
        new Thread(() -> {
            boolean completed = false;
            try {
                builder.resetCancelled();
                // completed becomes true only when the call returns normally; a BuildException
                // shows its message in the build step unless it is silent, and an interruption is
                // dropped quietly.
                completed = true;
            } catch (BuildException e) {
                if (!e.isSilent()) {
                    buildStep.info(e.getMessage());
                }
            } catch (InterruptedException e) {
                // stopped with stopBuild
            }
            // The lambda below needs an effectively final copy, since completed is reassigned in
            // the try block.
            boolean finished = completed;
            SwingUtilities.invokeLater(() -> {
                buildStep.enableBuildControls();
                if (finished) {
                    // onBuildFinished gets the start time taken before the thread began, and runs
                    // only after a normal completion.
                    buildStep.onBuildFinished(start);
                }
            });
        }, "build").start();
    }

    public void stopBuild() {
        // Before the first build there is no builder and this does nothing.
        if (mediaBuilder != null) {
            mediaBuilder.cancel();
        }
    }

    /**
     * Whether a modal dialog of the project is open.
     */
    public boolean isModalDialogShowing() {
        return modalDialogShowing;
    }

    public void setModalDialogShowing(boolean modalDialogShowing) {
        this.modalDialogShowing = modalDialogShowing;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        // true marks a change in the current event for noteEvent; false is the save point, which
        // clears both the sticky changedWithoutUndo and this event's change.
        this.modified = modified;
        if (modified) {
            noteEvent(false);
        } else {
            changedWithoutUndo = eventChanged = false;
        }
    }

    /**
     * A change and the edit that records it come in the same event, in either order; after the
     * event, a change without one is kept until the next save.
     */
    private void noteEvent(boolean recorded) {
        // Only the first note in an event schedules the check, which invokeLater runs after the
        // current event has finished; later notes in the same event just add to the flags.
        // Example: setModified(true) with no edit registered leaves eventChanged true and
        // eventRecorded false, so the check sets changedWithoutUndo; a change whose edit is
        // registered in the same event sets both flags and leaves it as it was.
        if (!eventChanged && !eventRecorded) {
            SwingUtilities.invokeLater(() -> {
                changedWithoutUndo |= eventChanged && !eventRecorded;
                eventChanged = eventRecorded = false;
            });
        }
        eventChanged |= !recorded;
        eventRecorded |= recorded;
    }

    /**
     * Writes the project to its file, if it has one, and clears the modified state.
     */
    public void saveProject() {
        // A template or a project never saved has no file to write, so nothing happens and the
        // modified state stays.
        if (project.isTemplateMode() || project.getFile() == null) {
            return;
        }
        saveProject(project.getFile());
    }

    /**
     * Writes the project to the file with the saving options of the project: the file that is
     * replaced is kept with "~" appended, and paths are made relative to the new file, relative
     * ones moved from the old file. Returns whether the file was written.
     */
    public boolean saveProject(File file) {
        try {
            Install4JApplicationConfig options = project.getTemplates();
            // The backup is made only when the option is on and the target already exists as a
            // regular file; for demo.prj it is demo.prj~, and an older backup is overwritten.
            if (options.isBackupOnSave() && file.isFile()) {
                Files.copy(file.toPath(), Path.of(file.getPath() + "~"), StandardCopyOption.REPLACE_EXISTING);
            }
            if (options.isAllPathsRelative()) {
                // Paths are rewritten for the new file before it is written, and the steps reload
                // so they show the rewritten paths.
                project.readReplacements(file);
                refresh();
            }
            project.createFile(file);
            // The modified state and the undo manager's save point change only after a successful
            // write; on an IOException or JDOMException both keep their values and false is
            // returned.
            setModified(false);
            undoManager.saved();
            return true;
        } catch (IOException | JDOMException e) {
            JOptionPane.showMessageDialog(frame, "Could not save the project: " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Saves an edited project that has a file, if its auto save option is on. The window calls
     * this every five minutes while it is open.
     */
    public void autoSave() {
        // A disposed window is no longer displayable, so the timer stops itself; otherwise a save
        // needs the auto save option, a change and no modal dialog open.
        if (!frame.isDisplayable()) {
            autoSaveTimer.stop();
        } else if (project.getTemplates().isAutoSave() && modified && !modalDialogShowing) {
            saveProject();
        }
    }

    /**
     * Whether the project may be replaced: it is unchanged, or the user agrees to drop the changes.
     */
    public boolean confirmDiscardChanges() {
        // The discard dialog is shown only when there are changes.
        return !modified || GuiSupport.confirmDiscardChanges();
    }

    /**
     * Replaces the project of this window; showProject then shows it.
     */
    public void loadProjectConfig(ProjectConfig config) {
        ProjectConfig oldProject = project;
        project = config;
        // The new project starts unmodified, the undo history of the old one is dropped and
        // choosers go back to the new project's directory.
        modified = false;
        changedWithoutUndo = false;
        lastDirectory = null;
        undoManager.discardAllEdits();
        // Listeners get the old and the new project; the window is not rebuilt until showProject.
        for (ConfigChangeListener listener : configChangeListeners) {
            listener.configChanged(new ConfigChangeEvent(this, oldProject, config, false));
        }
    }

    /**
     * Builds the steps of the main window anew for the current project.
     */
    public void showProject() {
        if (frame instanceof MainWindow mainWindow) {
            mainWindow.showProject();
        }
    }

    /**
     * Opens the project file in this window, after the changes of the current project were saved
     * or dropped.
     */
    public void openProject(String path) {
        if (!confirmDiscardChanges()) {
            return;
        }
        try {
            // When loading fails, the exception comes before loadProjectConfig, so the current
            // project stays. RuntimeException is caught as well, so any failure here ends in the
            // error message.
            loadProjectConfig(ProjectConfig.loadFromPath(path));
            ConfigPaths.getInstance().addRecentProject(project.getFile().getPath());
            showProject();
        } catch (IOException | JDOMException | RuntimeException e) {
            GuiSupport.showMessage(frame, "Could not open the project", e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The help topic of the step that the window shows.
     */
    public String getHelpTopic() {
        // Without a MainWindow the default help topic is used.
        return frame instanceof MainWindow mainWindow ? mainWindow.getHelpTopic() : MainWindow.HELP_TOPIC;
    }

    public void showPreferences() {
        new PreferencesDialog(frame).setVisible(true);
    }

    /**
     * Asks for a JDK and an output directory and writes a JRE bundle of that JDK there.
     */
    public void createJreBundle(Window owner) {
        // The JDK chooser starts in the home directory of the running Java, and cancelling either
        // chooser ends the method.
        DirectoryChooser jdkChooser = DirectoryChooser.create().parent(owner).currentDirectory(new File(System.getProperty("java.home")))
                .mustExist(true).title("Select the JDK or JRE");
        if (!jdkChooser.select()) {
            return;
        }
        // getLastDirectory may be null, and createDirectoryChooser then falls back to the project
        // directory.
        DirectoryChooser outputChooser = createDirectoryChooser(true, getLastDirectory()).title("Select the output directory");
        if (!outputChooser.select()) {
            return;
        }
        try {
            File bundleFile = ProgressRunner.runWithProgress("Creating the JRE bundle ...", owner,
                    () -> JdkJreBuilder.createBundle(jdkChooser.getSelectedFile().toPath(), outputChooser.getSelectedFile()));
            GuiSupport.showMessage(owner, "JRE bundle created", bundleFile.getPath(), JOptionPane.INFORMATION_MESSAGE);
        } catch (ProgressRunner.AbortedException e) {
            // cancelled by the user
        } catch (IllegalStateException e) {
            GuiSupport.showMessage(owner, "The JRE bundle could not be created", e.getCause().getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for a file and writes the project report to it as HTML.
     */
    public void generateReport() {
        FileChooser chooser = createFileChooser(false, null).title("Generate Project Report");
        if (chooser.select()) {
            try {
                writeReport(chooser.getSelectedFile());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(frame, "Could not write the report: " + e.getMessage(), "Report", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the project report as HTML.
     */
    public void writeReport(File file) throws IOException {
        // The writer uses UTF-8 and is closed by try-with-resources even when writing the project
        // fails; the report is wrapped in html and body tags.
        try (PrintWriter pw = new PrintWriter(file, StandardCharsets.UTF_8)) {
            pw.println("<html><body>");
            project.writeProject(pw, this, new ReportOptions(false));
            pw.println("</body></html>");
        }
    }

    /**
     * A chooser that starts in the directory, or in the project's directory if it is null.
     */
    public FileChooser createFileChooser(boolean mustExist, @Nullable File directory) {
        // A null directory means the project's directory, which is itself null for a project
        // without a file.
        return FileChooser.create().parent(frame).currentDirectory(directory != null ? directory : getBaseDirectory()).mustExist(mustExist);
    }

    public DirectoryChooser createDirectoryChooser(boolean mustExist, @Nullable File directory) {
        return DirectoryChooser.create().parent(frame).currentDirectory(directory != null ? directory : getBaseDirectory()).mustExist(mustExist);
    }

    @Override
    public FileChooser createFileChooser(boolean mustExist) {
        return createFileChooser(mustExist, null);
    }

    @Override
    public DirectoryChooser createDirectoryChooser(boolean mustExist) {
        return createDirectoryChooser(mustExist, null);
    }

    /**
     * Commits a table cell that is being edited in the window.
     */
    @Override
    public void stopEditing() {
        // The table is the focus owner or an ancestor of it, and counts only while it is editing,
        // so otherwise nothing happens.
        JTable table = getEditingTable();
        if (table != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Whether the project has changes; an edit keeps this to give it back on undo.
     */
    @Override
    public boolean isEditing() {
        return modified;
    }

    /**
     * Undo and redo pass the modified state the project had before and after the edit; after a
     * change without an undo entry, the project stays changed.
     */
    @Override
    public void setUndoSuppressed(boolean value) {
        // Example: after a save, edit E is made and the project is modified; undoing E passes
        // false, so modified becomes false again, unless a change without an undo entry happened
        // since the save, which keeps it true.
        noteEvent(true);
        modified = value || changedWithoutUndo;
    }

    /**
     * Shows the step or sub-step the item stands for.
     */
    @Override
    public void activateItem(ViewSelectorItem item) {
        // Iterates a copy, so steps registered during the selection do not disturb the loop. Only
        // an item that is a WizardStep can match a step's children; any other item does nothing.
        for (Object step : new ArrayList<>(steps.values())) {
            if (step instanceof AbstractStep abstractStep && item instanceof WizardStep subStep && abstractStep.getChildren().contains(subStep)) {
                if (frame instanceof MainWindow mainWindow) {
                    mainWindow.selectStep(abstractStep);
                }
                abstractStep.selectSubStep(subStep);
            }
        }
    }

    private JTable getEditingTable() {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // The focus owner may be null, which getAncestorOfClass turns into null.
        JTable table = focusOwner instanceof JTable t ? t : (JTable) SwingUtilities.getAncestorOfClass(JTable.class, focusOwner);
        return table != null && table.isEditing() ? table : null;
    }

    /**
     * The titles of the registered steps.
     */
    public static class StepRegistry {
        private final Map<Class<?>, String> titles = new HashMap<>();

        /**
         * The title of the step, or the simple class name if it is not registered.
         */
        public String getTitle(Class<?> stepClass) {
            // titles is filled by ProjectContext.addStep, which as the enclosing class can write
            // this private map.
            return titles.getOrDefault(stepClass, stepClass.getSimpleName());
        }
    }
}
