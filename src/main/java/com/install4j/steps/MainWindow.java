/*
 * Builds the project window and routes step changes and saving through it. The constructor creates
 * the ProjectContext first, because the menus and toolbar take their actions from it, then lays
 * out the toolbar, step list, card panel and status bar, and calls showProject. showProject
 * creates fresh steps and selects the first one. Every list selection then goes through
 * selectStep, which validates and saves the old step, leaves it, shows the new one and flips the
 * card. The fields steps, selectedStep and the list selection must stay in step with each other,
 * and saveProject and closeWindow use the context to write or discard the project.
 */
package com.install4j.steps;

import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;
import com.install4j.actions.AboutAction;
import com.install4j.actions.BuildAction;
import com.install4j.actions.CheckUpdateAction;
import com.install4j.actions.CommandLineToolsMenu;
import com.install4j.actions.CreateJreBundleAction;
import com.install4j.actions.DryRunAction;
import com.install4j.actions.EnterLicenseKeyAction;
import com.install4j.actions.HelpAction;
import com.install4j.actions.InstallAiSkillAction;
import com.install4j.actions.NewProjectAction;
import com.install4j.actions.OpenProjectAction;
import com.install4j.actions.OpenSampleProjectAction;
import com.install4j.actions.PreferencesAction;
import com.install4j.actions.PurchaseAction;
import com.install4j.actions.ReportAction;
import com.install4j.actions.SalesRequestAction;
import com.install4j.actions.StopBuildAction;
import com.install4j.actions.SupportRequestAction;
import com.install4j.actions.TestInstallerAction;
import com.install4j.actions.WebsiteAction;
import com.install4j.config.ConfigPaths;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.ProjectFileFilter;
import com.install4j.runtime.filechooser.FileChooser;
import com.welneria.internal.gui.ApplicationFrame;
import com.welneria.internal.gui.KeyBindings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jetbrains.annotations.NotNull;

/**
 * The main window of a project: the top-level steps in a list on the left, the selected step on
 * the right, and the menus and toolbar with the project, build, tool and help actions.
 */
public class MainWindow extends ApplicationFrame {
    public static final String HELP_TOPIC = "install4j.welcome";

    private final ProjectContext context;
    /**
     * The renderer below shows each step by its title rather than by the panel's toString.
     */
    private final JList<AbstractStep> stepList = new JList<>();
    /**
     * Cards are keyed by step title, so each step needs a distinct title for show to find its
     * card.
     */
    private final JPanel stepPanel = new JPanel(new CardLayout());
    private List<AbstractStep> steps = List.of();
    /**
     * Null before the first selection and while showProject swaps the steps.
     */
    private AbstractStep selectedStep;

    public MainWindow(@NotNull ProjectConfig project) {
        super("install4j");
        context = new ProjectContext(project, this);
        setIconImages(GuiSupport.windowImages);
        context.getAction(StopBuildAction.class).useStopMode();
        setJMenuBar(createMenuBar());

        stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The title is passed in place of the step object, so the default renderer draws
                // it as plain text.
                return super.getListCellRendererComponent(list, ((AbstractStep) value).getTitle(), index, isSelected, cellHasFocus);
            }
        });
        stepList.addListSelectionListener(e -> {
            // Intermediate events are ignored, and so is a cleared selection, such as the one
            // setListData causes.
            if (!e.getValueIsAdjusting() && stepList.getSelectedValue() != null) {
                selectStep(stepList.getSelectedValue());
            }
        });
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(createToolBar(), BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(stepList), BorderLayout.WEST);
        contentPanel.add(stepPanel, BorderLayout.CENTER);
        contentPanel.add(context.getStatusBar(), BorderLayout.SOUTH);
        setContentPane(contentPanel);

        // Closing only goes through closeWindow, which can keep the window open after the discard
        // prompt.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        // This selects the first step through the list listener, so the window opens on it.
        showProject();
        // A fixed starting size in pixels; passing null centres the window on the screen.
        setSize(1100, 750);
        setLocationRelativeTo(null);
    }

    @NotNull
    public ProjectContext getContext() {
        return context;
    }

    /**
     * Creates the steps for the project of the context and shows the first one.
     */
    public void showProject() {
        // The old step is left, which saves its active sub-step, but it is not validated. Clearing
        // selectedStep stops selectStep from validating or saving steps that are about to be
        // dropped.
        if (selectedStep != null) {
            selectedStep.onNavigate(true);
            selectedStep = null;
        }
        // New step instances on every call, so nothing built for a previous project is reused;
        // this order is the order of the list.
        steps = List.of(new GeneralSettingsStep(context), new FilesStep(context), new LaunchersStep(context),
                new InstallerStep(context), new MediaFilesStep(context), new CodeSigningStep(context), new BuildStep(context));
        stepPanel.removeAll();
        for (AbstractStep step : steps) {
            context.addStep(step, step.getTitle());
            stepPanel.add(step, step.getTitle());
        }
        // setListData clears the selection, and setSelectedIndex(0) then fires the listener, which
        // runs selectStep for the first step.
        stepList.setListData(steps.toArray(new AbstractStep[0]));
        stepList.setSelectedIndex(0);
        File file = context.getProject().getFile();
        // A project saved as app.install4j gives "install4j - app.install4j"; a project with no
        // file, or one in template mode, is shown as a new project.
        setTitle(file == null || context.getProject().isTemplateMode() ? "install4j - New Project" : "install4j - " + file.getName());
    }

    @NotNull
    public List<AbstractStep> getSteps() {
        return steps;
    }

    public AbstractStep getSelectedStep() {
        return selectedStep;
    }

    /**
     * Shows the step. A step with invalid input keeps the window on it.
     */
    public void selectStep(@NotNull AbstractStep step) {
        // This also ends the re-entry caused by setSelectedValue below, whose list event arrives
        // once selectedStep already equals the step.
        if (step == selectedStep) {
            return;
        }
        if (selectedStep != null) {
            if (!selectedStep.validateInput()) {
                // The list has already moved to the new entry, so it is put back; the event this
                // fires returns at the equality check.
                stepList.setSelectedValue(selectedStep, true);
                return;
            }
            // Saved before onNavigate(true), so the step's own values reach the project before its
            // sub-step is deactivated.
            selectedStep.saveConfiguration();
            selectedStep.onNavigate(true);
        }
        // Assigned before setSelectedValue, so the list event that follows meets the equality
        // check and does nothing.
        selectedStep = step;
        stepList.setSelectedValue(step, true);
        // The first show builds the step; every show activates its selected sub-step.
        step.onNavigate(false);
        ((CardLayout) stepPanel.getLayout()).show(stepPanel, step.getTitle());
    }

    /**
     * The help topic of the shown sub-step or step.
     */
    public String getHelpTopic() {
        // The help topic is chosen in this order: the sub-step's id, then the step's id, then
        // HELP_TOPIC.
        WizardStep subStep = selectedStep != null ? selectedStep.getSelectedSubStep() : null;
        if (subStep != null && subStep.getConceptId() != null) {
            return subStep.getConceptId();
        }
        return selectedStep != null && selectedStep.getConceptId() != null ? selectedStep.getConceptId() : HELP_TOPIC;
    }

    /**
     * Takes the input of the shown step into the project and writes the project to its file. A new
     * project asks for its file first. Returns false if nothing was written.
     */
    public boolean saveProject(boolean askForFile) {
        if (selectedStep != null) {
            // Invalid input stops the save before any file is touched, and the caller gets false.
            if (!selectedStep.validateInput()) {
                return false;
            }
            selectedStep.saveConfiguration();
        }
        ProjectConfig project = context.getProject();
        // The user is asked for a file when Save As was chosen, when the project has no file yet,
        // or when it is in template mode.
        if (askForFile || project.getFile() == null || project.isTemplateMode()) {
            // The chooser starts in the folder of the current file; a new project or template
            // passes null.
            FileChooser chooser = context.createFileChooser(false, project.isTemplateMode() || project.getFile() == null ? null : project.getFile().getParentFile())
                    .addFileFilter(new ProjectFileFilter()).title("Save install4j project");
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            if (!chooser.select()) {
                return false;
            }
            File file = chooser.getSelectedFile();
            // "app" becomes "app.install4j", and "app.install4j" stays as it is; the check is
            // case-sensitive.
            if (!file.getName().endsWith(".install4j")) {
                file = new File(file.getPath() + ".install4j");
            }
            // On failure the recent list and the title are left unchanged.
            if (!context.saveProject(file)) {
                return false;
            }
            ConfigPaths.getInstance().addRecentProject(file.getPath());
            setTitle("install4j - " + file.getName());
            return true;
        }
        // Success is judged by the modified flag being cleared, not by a return value.
        context.saveProject();
        return !context.isModified();
    }

    /**
     * Closes the window unless the user keeps the changes; the program ends with its last window.
     */
    public void closeWindow() {
        // If the user keeps the changes, the window stays open.
        if (!context.confirmDiscardChanges()) {
            return;
        }
        dispose();
        // After dispose this window is no longer displayable, so the loop only finds other open
        // main windows; the program exits only when none is left.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow && frame.isDisplayable()) {
                return;
            }
        }
        System.exit(0);
    }

    private JMenuBar createMenuBar() {
        Install4JApplication application = Install4JApplication.getInstance();
        JMenu projectMenu = new JMenu("Project");
        projectMenu.add(context.getAction(NewProjectAction.class));
        projectMenu.add(context.getAction(OpenProjectAction.class));
        projectMenu.add(new OpenSampleProjectAction(context, application.getUserSamplesDirectory()));
        projectMenu.add(createRecentProjectsMenu());
        projectMenu.addSeparator();
        // KeyBindings.MENU_MASK supplies the platform's menu modifier for the shortcut.
        projectMenu.add(action("Save Project", KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyBindings.MENU_MASK), () -> saveProject(false)));
        projectMenu.add(action("Save Project As", null, () -> saveProject(true)));
        projectMenu.add(context.getAction(ReportAction.class));
        projectMenu.addSeparator();
        projectMenu.add(context.getAction(PreferencesAction.class));
        projectMenu.add(action("Close Window", KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyBindings.MENU_MASK), this::closeWindow));

        JMenu editMenu = new JMenu("Edit");
        editMenu.add(context.getUndoManager().getUndoAction());
        editMenu.add(context.getUndoManager().getRedoAction());

        JMenu buildMenu = new JMenu("Build");
        buildMenu.add(context.getAction(BuildAction.class));
        buildMenu.add(context.getAction(DryRunAction.class));
        buildMenu.add(context.getAction(TestInstallerAction.class));
        buildMenu.add(context.getAction(StopBuildAction.class));

        JMenu toolsMenu = new JMenu("Tools");
        toolsMenu.add(context.getAction(CreateJreBundleAction.class));
        // This action supplies a whole submenu instead of a single item.
        toolsMenu.add(context.getAction(CommandLineToolsMenu.class).getMenu());
        toolsMenu.add(context.getAction(InstallAiSkillAction.class));

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(context.getAction(HelpAction.class));
        helpMenu.add(context.getAction(CheckUpdateAction.class));
        helpMenu.addSeparator();
        helpMenu.add(new SupportRequestAction("Support Request"));
        helpMenu.add(new SalesRequestAction("Sales Request"));
        helpMenu.add(new EnterLicenseKeyAction(this));
        helpMenu.add(new PurchaseAction());
        helpMenu.add(new WebsiteAction(Install4JApplication.WEBSITE_URL));
        helpMenu.addSeparator();
        helpMenu.add(context.getAction(AboutAction.class));

        JMenuBar menuBar = new JMenuBar();
        for (JMenu menu : new JMenu[] {projectMenu, editMenu, buildMenu, toolsMenu, helpMenu}) {
            menuBar.add(menu);
        }
        return menuBar;
    }

    /**
     * The projects opened last, filled when the menu is shown.
     */
    private JMenu createRecentProjectsMenu() {
        JMenu menu = new JMenu("Recent Projects");
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // The menu is rebuilt every time it opens so it shows the current recent list;
                // clearing it first avoids duplicate entries.
                menu.removeAll();
                for (String path : ConfigPaths.getInstance().getRecentProjects()) {
                    // Each entry opens its path through the context.
                    menu.add(new JMenuItem(action(path, null, () -> context.openProject(path))));
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (Class<? extends Action> actionClass : List.of(NewProjectAction.class, OpenProjectAction.class, BuildAction.class,
                DryRunAction.class, TestInstallerAction.class, StopBuildAction.class, HelpAction.class)) {
            // JToolBar.add hides an action's text on the button it creates, so the name is set
            // again explicitly to show it.
            toolBar.add(context.getAction(actionClass)).setText((String) context.getAction(actionClass).getValue(Action.NAME));
        }
        return toolBar;
    }

    /**
     * Wraps a runnable as a menu action; a null accelerator means no shortcut.
     */
    private static Action action(String name, KeyStroke accelerator, Runnable runnable) {
        Action action = new AbstractAction(name) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                runnable.run();
            }
        };
        action.putValue(Action.ACCELERATOR_KEY, accelerator);
        return action;
    }
}
