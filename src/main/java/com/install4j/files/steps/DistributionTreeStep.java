/*
 * A wizard page for building the distribution tree. A file tree panel fills a growing column, and
 * a toolbar of the panel's actions sits in a second column beside it. createComponents makes the
 * panel and an add button whose popup menu holds four of the panel's actions, and bindShortcuts
 * ties the add keystroke in the tree to that button. When the page becomes active the tree is
 * updated later on the event thread; when it becomes inactive the tree is read back at once.
 * saveConfiguration and stopEditing are passed on to the panel.
 */
package com.install4j.files.steps;

import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.PopupActionMenu;
import com.welneria.internal.gui.PopupMenuButton;
import com.welneria.internal.gui.layout.ButtonBoxBuilder;
import com.install4j.gui.steps.files.distribution.FileTreePanel;
import com.install4j.steps.WizardStep;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

    public class DistributionTreeStep extends WizardStep {

    public static final String TITLE = "Define Distribution Tree";
    /**
     * Given to the add button through setName in createComponents.
     */
    public static final String ADD_BUTTON_NAME = "addButton";
    public static final String FILES_HELP_KEY = "install4j.concepts.files";

    /**
     * Shared by the tooltip text and the shortcut binding, so both name the same keystroke.
     */
    private final static KeyStroke ADD_SHORTCUT = KeyBindings.ADD;

    private FileTreePanel fileTree;
    private PopupMenuButton addButtonWidget;

    public DistributionTreeStep(ProjectContext frame, boolean autoSkip) {
        super(frame, autoSkip);
    }

    public FileTreePanel getTree() {
        return fileTree;
    }

    @Override
    public String getConceptId() {
        return FILES_HELP_KEY;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you collect all files and directories that you would like to distribute with your media files. " +
                "Use drag and drop to move entries in the definition tree.";
    }

    @Override
    protected void setActive(boolean active) {
        super.setActive(active);
        // Activation defers fileTree.update() with invokeLater, so it runs on the event dispatch
        // thread after the events already queued, while deactivation calls read() straight away.
        if (active)
            SwingUtilities.invokeLater(() -> fileTree.update());
        else
            fileTree.read();
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        fileTree.synchronizeConfig();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // layoutComponents, createToolbar and bindShortcuts all read fileTree or addButtonWidget,
        // so this method must run before them or they fail with a NullPointerException.
        this.fileTree = new FileTreePanel(this);
        
        PopupActionMenu addMenu = new PopupActionMenu();
        addMenu.add(fileTree.getNewContentAction());
        addMenu.add(fileTree.getNewFolderAction());
        // Splits the menu into the new-content and new-folder entries above and the add-files and
        // add-directory entries below.
        addMenu.addSeparator();
        addMenu.add(fileTree.getAddFilesAction());
        addMenu.add(fileTree.getAddDirectoryAction());
        addButtonWidget = new PopupMenuButton(Icons.ADD, addMenu);
        addButtonWidget.setName(ADD_BUTTON_NAME);
        // The shortcut text is appended to the tooltip, so the tooltip shows the same keystroke
        // that bindShortcuts registers on the tree.
        addButtonWidget.setToolTipText("Add files and structure to the definition tree" + KeyBindings.getShortcutText(ADD_SHORTCUT));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // The first column grows and takes the tree; the second keeps its preferred width for the
        // toolbar, which stretches only vertically.
        setLayout(new MigLayout("insets 0", "[grow][]", "[grow]"));
        add(fileTree, "grow");
        add(createToolbar(), "growy");
    }

    private Box createToolbar() {
        ButtonBoxBuilder toolbar = new ButtonBoxBuilder(false);
        // The buttons come in three groups split by separators: add and delete, then edit, rename
        // and quick search, then cut, copy and paste.
        toolbar.addComponent(addButtonWidget, ButtonBoxBuilder.GAP);
        toolbar.addAction(fileTree.getDeleteAction(), ButtonBoxBuilder.GAP);

        toolbar.addSeparator(ButtonBoxBuilder.GAP);
        toolbar.addAction(fileTree.getEditAction(), ButtonBoxBuilder.GAP);
        toolbar.addAction(fileTree.getRenameAction(), ButtonBoxBuilder.GAP);
        toolbar.addAction(fileTree.getQuickSearchAction(), ButtonBoxBuilder.GAP);

        toolbar.addSeparator(ButtonBoxBuilder.GAP);
        toolbar.addAction(fileTree.getCutAction(), ButtonBoxBuilder.GAP);
        toolbar.addAction(fileTree.getCopyAction(), ButtonBoxBuilder.GAP);
        toolbar.addAction(fileTree.getPasteAction(), ButtonBoxBuilder.GAP);

        // Glue after the last button takes up whatever space is left in the box.
        toolbar.addGlue(ButtonBoxBuilder.GAP);

        return toolbar.getBox();
    }

    @Override
    protected void bindShortcuts() {
        super.bindShortcuts();

        // pressing the shortcut in the tree opens the add button's menu
        KeyBindings.registerAction(JComponent.WHEN_FOCUSED, fileTree.getTree(), new AbstractAction() {
            {
                // An instance initializer stores the keystroke as the action's accelerator, which
                // is the only place the key reaches registerAction; WHEN_FOCUSED limits it to
                // times when the tree itself has focus.
                putValue(ACCELERATOR_KEY, ADD_SHORTCUT);
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the pressed flag of the button's model is set here; no menu method is
                // called directly.
                addButtonWidget.getModel().setPressed(true);
            }
        });
    }

    @Override
    public void stopEditing() {
        super.stopEditing();
        fileTree.stopEditing();
    }
}
