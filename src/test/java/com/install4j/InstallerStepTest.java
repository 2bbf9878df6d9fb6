/*
 * Drives the main window inherited from MainWindowTestBase through its fourth step, whose tree
 * lists the applications and their screens. Results are checked either in the live project model
 * or in the project file, which is saved and then read back. Every test first calls
 * openScreensStep and then changes widgets only on the event thread. Buttons that open a dialog
 * are clicked through invokeLater, so the test thread stays free to wait for that dialog. An empty
 * invokeAndWait afterwards lets the events queued by the dialog finish before anything is
 * asserted.
 */
package com.install4j;

import com.install4j.autoupdate.options.AdditionalAttributesDialog;
import com.install4j.autoupdate.options.AdditionalAttributesSelector;
import com.install4j.autoupdate.options.AutoUpdateOptionsPanel;
import com.install4j.autoupdate.template.ApplicationTemplateDialog;
import com.install4j.c.d.e.j.iconeditor.IconEditDialog;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.settings.CustomAttribute;
import com.install4j.customcode.entry.StaticMembersDialog;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.install4j.gui.icon.CustomIconPanel;
import com.install4j.gui.steps.installer.flow.ScreenFlowStep;
import com.install4j.runtime.beans.applications.ApplicationWithPath;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.beans.screens.InstallationDirectoryScreen;
import com.install4j.screens.wizard.WizardIndexScreenBeanInfo;
import com.install4j.search.SearchPanel;
import com.welneria.internal.gui.EdtUtil;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The installer step: on "Screens & Actions" screens from the catalog, the screen's property grid,
 * the executable icon of the uninstaller in the icon editor, application templates and the search;
 * on "Update Options" the auto-update options.
 */
class InstallerStepTest extends MainWindowTestBase {

    @Test
    void screensAreAddedFromTheCatalogAndEditedInTheGridWithUndo() throws Exception {
        JTree tree = openScreensStep();
        // Root child 0 is the installer application, and its user object is the live config, so
        // the screen list read below grows as the dialog adds to it.
        ApplicationConfig installer = selectApplication(tree, 0);
        // The count before adding is also the index the new screen takes, both in getScreens and
        // among the application node's children.
        int count = installer.getScreens().size();
        SwingUtilities.invokeLater(((JButton) find(window, "Add Screen..."))::doClick);
        JDialog catalog = GuiTestSupport.waitForDialog(JDialog.class);
        // The catalog list holds class names, so selecting the name of InstallationDirectoryScreen
        // picks that screen type; false keeps the list from scrolling.
        GuiTestSupport.onEdt(() -> ((JList<?>) find(catalog, JList.class)).setSelectedValue(InstallationDirectoryScreen.class.getName(), false));
        answer("OK");
        // An empty runnable queued with invokeAndWait returns only after every event queued before
        // it has run, including the work done when the catalog closes.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(count + 1, installer.getScreens().size());
        ScreenConfig screen = (ScreenConfig) installer.getScreens().get(count);
        // Checking the bean type proves that the chosen screen class was used, not merely that the
        // count went up.
        assertInstanceOf(InstallationDirectoryScreen.class, screen.getOrInstantiateBean());

        SwingUtilities.invokeAndWait(() -> {
            DefaultMutableTreeNode applicationNode = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            // Selecting the new screen's node, at child index count, makes the property grid show
            // that screen's properties.
            tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) applicationNode.getChildAt(count)).getPath()));
            PropertyGrid grid = (PropertyGrid) find(window, PropertyGrid.class);
            int row = rowOf(grid, WizardIndexScreenBeanInfo.FINISH_SCREEN_KEY);
            // Column 1 holds the values; starting an edit there installs the check box editor,
            // which is ticked and then committed to the screen by stopCellEditing.
            grid.editCellAt(row, 1);
            ((JCheckBox) grid.getEditorComponent()).setSelected(true);
            grid.getCellEditor().stopCellEditing();
        });
        assertTrue(screen.isFinishScreen());
        // Undo reverts only the latest undoable edit, the finish flag, and the screen added before
        // it remains.
        SwingUtilities.invokeAndWait(() -> window.getContext().getUndoManager().undo());
        assertFalse(screen.isFinishScreen());
        assertTrue(window.getContext().isModified(), "the added screen stays a change");
    }

    @Test
    void theUninstallerIconIsEditedInTheIconEditorAndSaved() throws Exception {
        JTree tree = openScreensStep();
        // Application 1 is the one read back below as the uninstaller, from index 1 of the saved
        // applications.
        selectApplication(tree, 1);
        PropertyGrid grid = (PropertyGrid) find(window, PropertyGrid.class);
        // Editing the executable icon cell puts an editor component in the grid; that component is
        // a container whose button opens the icon editor.
        SwingUtilities.invokeAndWait(() -> grid.editCellAt(rowOf(grid, ApplicationConfig.EXECUTABLE_ICON_KEY), 1));
        // invokeLater keeps the test thread free while the icon editor is open, so it can wait for
        // the dialog and act on it.
        SwingUtilities.invokeLater(((JButton) find((Container) grid.getEditorComponent(), JButton.class))::doClick);
        IconEditDialog dialog = GuiTestSupport.waitForDialog(IconEditDialog.class);
        GuiTestSupport.onEdt(() -> {
            // The customize check box is found by its component name rather than by its text.
            GuiTestSupport.find(dialog, JCheckBox.class, CustomIconPanel.CUSTOMIZE_ICON_CHECKBOX).doClick();
            ((JRadioButton) find(dialog, "Use ICO file:")).doClick();
            List<JTextField> fields = fields(dialog.getIconPanel(), new ArrayList<>());
            // fields collects the panel's text fields in depth-first component order, and the path
            // goes into the second-to-last one: with four fields that is index 2. A change to the
            // panel layout moves this target.
            fields.get(fields.size() - 2).setText("uninstall.ico");
            dialog.getOkButton().doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });

        // saveProject runs on the event thread through callAndWait, and its boolean result must be
        // true before the file is read back.
        assertTrue(EdtUtil.callAndWait(() -> window.saveProject(false)));
        // Loading the file afresh proves that the icon settings were written to disk and are not
        // only held in memory.
        ApplicationConfig uninstaller = ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getMedia().getApplications().get(1);
        assertEquals("uninstall.ico", uninstaller.getCustomIcoFile(false));
        // The bean must also report the custom icon as used, which matches the check box turned on
        // in the dialog.
        assertTrue(((ApplicationWithPath) uninstaller.getOrInstantiateBean()).isUseCustomIcon());
    }

    @Test
    void aCustomApplicationIsAddedFromTheTemplateDialog() throws Exception {
        openScreensStep();
        SwingUtilities.invokeLater(((JButton) find(window, "Add Application..."))::doClick);
        ApplicationTemplateDialog dialog = GuiTestSupport.waitForDialog(ApplicationTemplateDialog.class);
        GuiTestSupport.onEdt(() -> {
            // getRowCount counts only visible rows, so this lists the tree as shown, which holds
            // exactly one template.
            assertEquals(List.of("Empty custom application"), IntStream.range(0, dialog.getTree().getRowCount())
                    .mapToObj(row -> dialog.getTree().getPathForRow(row).getLastPathComponent().toString()).toList());
            // OK stays disabled until a template row is selected.
            assertFalse(dialog.getOkButton().isEnabled());
            dialog.getTree().setSelectionRow(0);
            dialog.getOkButton().doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });
        List<ApplicationConfig> applications = window.getContext().getProject().getMedia().getApplications();
        // Two applications exist before the add, the installer and the uninstaller, so the new one
        // lands at index 2.
        assertEquals(3, applications.size());
        assertInstanceOf(CustomApplication.class, applications.get(2).getOrInstantiateBean());
        // The config's own custom-application flag is checked alongside the bean type.
        assertTrue(applications.get(2).isCustomApplication());
    }

    @Test
    void theSearchFindsAScreenByTheNameAndConditionGivenInTheStep() throws Exception {
        JTree tree = openScreensStep();
        SwingUtilities.invokeAndWait(() -> {
            DefaultMutableTreeNode installer = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            // Selecting the installer's first screen shows that screen's settings in the step's
            // panel.
            tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) installer.getChildAt(0)).getPath()));
            // The text fields are gathered from the enclosing ScreenFlowStep. In component order
            // the first is the screen name and the second the condition expression, as the search
            // results below bear out.
            List<JTextField> fields = fields(SwingUtilities.getAncestorOfClass(ScreenFlowStep.class, tree), new ArrayList<>());
            fields.get(0).setText("Greeting page");
            fields.get(1).setText("context.getBooleanVariable(\"welcome\")");
        });
        // The search dialog is opened through invokeLater so the test thread can wait for it.
        SwingUtilities.invokeLater(((JButton) find(window, "Search..."))::doClick);
        SearchPanel search = GuiTestSupport.waitForDialog(SearchPanel.class);
        GuiTestSupport.onEdt(() -> search.getFilterField().setText("Greeting"));
        // The result list is the first JList inside the search panel and follows the text of the
        // filter field.
        JList<?> results = (JList<?>) find(search, JList.class);
        assertEquals(1, results.getModel().getSize());
        // Each hit reads as its match followed by its ancestors joined by " < ", here the screen
        // and then its application.
        assertEquals("Greeting page < InstallerApplication", results.getModel().getElementAt(0).toString());
        // "welcome" occurs only in the condition, so the single hit is that property, labelled by
        // name and followed by its screen and application.
        GuiTestSupport.onEdt(() -> search.getFilterField().setText("welcome"));
        assertEquals(List.of("Condition expression: context.getBooleanVariable(\"welcome\") < Greeting page < InstallerApplication"),
                IntStream.range(0, results.getModel().getSize()).mapToObj(i -> results.getModel().getElementAt(i).toString()).toList());
    }

    @Test
    void autoUpdateAttributesAddedOnTheUpdateOptionsStepAreSaved() throws Exception {
        openScreensStep();
        // Step 3 is the Installer step, and tab 1 of its first tabbed pane holds the
        // AutoUpdateOptionsPanel looked up next.
        SwingUtilities.invokeAndWait(() -> ((JTabbedPane) find(window.getSteps().get(3), JTabbedPane.class)).setSelectedIndex(1));
        AutoUpdateOptionsPanel panel = (AutoUpdateOptionsPanel) find(window, AutoUpdateOptionsPanel.class);
        // The attributes button is found by its component name constant.
        SwingUtilities.invokeLater(((JButton) find(panel, AutoUpdateOptionsPanel.ATTRIBUTES_BUTTON_NAME))::doClick);
        AdditionalAttributesDialog dialog = GuiTestSupport.waitForDialog(AdditionalAttributesDialog.class);
        GuiTestSupport.onEdt(() -> {
            AdditionalAttributesSelector selector = GuiTestSupport.find(dialog, AdditionalAttributesSelector.class, null);
            // addItem appends an empty row; stopping any edit it started keeps an open cell editor
            // from later writing its own value over the ones set on the model.
            selector.addItem();
            selector.stopEditing();
            // Row 0, column 0 is the attribute name and column 1 its value, read back after the
            // save as name=value.
            selector.getTableModel().setValueAt("channel", 0, 0);
            selector.getTableModel().setValueAt("beta", 0, 1);
            dialog.getOkButton().doClick();
        });
        // Flushes the events from closing the dialog before the project is saved.
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(EdtUtil.callAndWait(() -> window.saveProject(false)));
        List<CustomAttribute> attributes = ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getMedia().getAutoUpdateOptions().getCustomAttributes();
        assertEquals(List.of("channel=beta"), attributes.stream().map(a -> a.getName() + "=" + a.getValue()).toList());
    }

    @Test
    void staticMembersAreCheckedByTheCompilerAndSaved() throws Exception {
        openScreensStep();
        // Tab 2 of the same tabbed pane holds the Static Members button.
        SwingUtilities.invokeAndWait(() -> ((JTabbedPane) find(window.getSteps().get(3), JTabbedPane.class)).setSelectedIndex(2));
        SwingUtilities.invokeLater(((JButton) find(window, "Static Members..."))::doClick);
        StaticMembersDialog dialog = GuiTestSupport.waitForDialog(StaticMembersDialog.class);
        // The source is a single field declaration; Check compiles it, and it must come back
        // unchanged from the saved file.
        GuiTestSupport.onEdt(() -> dialog.setSourceText("static int DEFAULT_PORT = 12345;"));
        // Check shows its verdict in a separate message dialog, so it is clicked through
        // invokeLater and that dialog is polled for below.
        SwingUtilities.invokeLater(((JButton) find(dialog, "Check"))::doClick);
        JLabel message = null;
        // Polls every 50 ms for up to 200 rounds, about 10 seconds, for a showing JDialog other
        // than the static members dialog. That dialog must contain a component named
        // OptionPane.label, the name the Swing option pane gives its message label.
        for (int i = 0; i < 200 && message == null; i++) {
            Thread.sleep(50);
            message = Arrays.stream(Window.getWindows()).filter(w -> w != dialog && w instanceof JDialog && w.isShowing())
                    .map(w -> (JLabel) find((Container) w, "OptionPane.label")).filter(Objects::nonNull).findFirst().orElse(null);
        }
        assertEquals("The code compiles without errors.", message.getText());
        // The message dialog is closed on the event thread before OK is pressed, so it no longer
        // stands in front of the static members dialog.
        Window messageDialog = SwingUtilities.getWindowAncestor(message);
        SwingUtilities.invokeAndWait(messageDialog::dispose);
        GuiTestSupport.onEdt(() -> dialog.getOkButton().doClick());
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(EdtUtil.callAndWait(() -> window.saveProject(false)));
        assertEquals("static int DEFAULT_PORT = 12345;",
                ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getMedia().getCustomCode().getStaticMembers().getText());
    }

    private JTree openScreensStep() throws Exception {
        // Step index 3 is the Installer step, and the first JTree in the window is its tree of
        // applications and screens, which callers use to select nodes.
        SwingUtilities.invokeAndWait(() -> window.selectStep(window.getSteps().get(3)));
        return (JTree) find(window, JTree.class);
    }

    private static ApplicationConfig selectApplication(JTree tree, int index) throws Exception {
        // The root's children are the applications; selecting one shows its properties in the
        // grid, and its user object is the ApplicationConfig returned.
        return EdtUtil.callAndWait(() -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(index);
            tree.setSelectionPath(new TreePath(node.getPath()));
            return (ApplicationConfig) node.getUserObject();
        });
    }

    /**
     * Scans the grid rows for the property with the given name and returns its row. A missing
     * property fails the test with an AssertionError carrying that name.
     */
    private static int rowOf(PropertyGrid grid, String name) {
        for (int row = 0; row < grid.getRowCount(); row++) {
            if (grid.getProperty(row).getName().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Collects every JTextField under container into found, in depth-first component order, and
     * returns the same list. A JTextField is itself a Container but is matched first, so its own
     * children are never searched.
     */
    private static List<JTextField> fields(Container container, List<JTextField> found) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JTextField field) {
                found.add(field);
            } else if (component instanceof Container child) {
                fields(child, found);
            }
        }
        return found;
    }
}
