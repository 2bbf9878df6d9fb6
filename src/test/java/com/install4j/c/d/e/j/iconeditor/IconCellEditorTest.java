/*
 * Drives the icon cell editor end to end. open() takes the editor component for a table cell and
 * clicks its button so the icon dialog comes up. The tests then change fields in that dialog,
 * press OK and read the edited IconSettings back as the cell value. host() gives the editor a
 * StepContext that hands over the stored settings and counts calls to modified() in the
 * modifications field, so each test can check that exactly one change was reported. button() and
 * all() find Swing components by text or type, in component order.
 */
package com.install4j.c.d.e.j.iconeditor;

import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.icon.CustomIconPanel;
import com.install4j.gui.icon.IconSettings;
import com.install4j.ide.gui.config.steps.StepContext;
import com.jidesoft.grid.Property;
import com.welneria.internal.gui.DialogTestBase;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The icon cell editor of a property table, with the table's host standing in for the step.
 */
@Timeout(60)
class IconCellEditorTest extends DialogTestBase {
    /**
     * Counts calls to the host's modified(). Each test expects 1 after one accepted OK, so an OK
     * the dialog refuses must not add to it.
     */
    private int modifications;

    @Test
    void editedIconSettingsAreTheValueOfTheCell() throws Exception {
        IconSettings stored = new IconSettings();
        stored.setCustomized(true);
        stored.setIconFiles(new File[]{new File("icon16.png")});
        stored.setWindowsIcon("app.ico");
        IconCellEditor editor = new IconCellEditor(host(ProjectConfig.createRootElement(), stored));
        IconEditDialog dialog = open(editor);
        GuiTestSupport.onEdt(() -> {
            assertTrue(GuiTestSupport.find(dialog, JCheckBox.class, CustomIconPanel.CUSTOMIZE_ICON_CHECKBOX).isSelected());
            assertTrue(button(dialog, "Use ICO file:").isSelected());
            // all() returns the fields in component order. The tests rely on the ICO path sitting
            // in the second-to-last field and the ICNS path in the last one.
            List<JTextField> fields = all(dialog.getIconPanel(), JTextField.class, new ArrayList<>());
            assertEquals("app.ico", fields.get(fields.size() - 2).getText());
            button(dialog, "Use ICNS file:").doClick();
            // The surrounding spaces check trimming: " app.icns " must come back as "app.icns".
            fields.getLast().setText(" app.icns ");
            dialog.getOkButton().doClick();
        });
        // the editor takes the value once the dialog's event, which opened it, goes on
        SwingUtilities.invokeAndWait(() -> { });

        IconSettings edited = (IconSettings)editor.getCellEditorValue();
        assertTrue(edited.isCustomized());
        // Switching to the ICNS option keeps the icon files and the ICO path, so both platform
        // paths stay in the value.
        assertArrayEquals(new File[]{new File("icon16.png")}, edited.getIconFiles());
        assertEquals("app.ico", edited.getWindowsIcon());
        assertEquals("app.icns", edited.getMacIcon());
        assertEquals(1, modifications);
    }

    @Test
    void blankIcoFileKeepsTheDialogOpen() throws Exception {
        IconSettings stored = new IconSettings();
        stored.setCustomized(true);
        stored.setWindowsIcon("app.ico");
        IconCellEditor editor = new IconCellEditor(host(ProjectConfig.createRootElement(), stored));
        IconEditDialog dialog = open(editor);
        List<JTextField> fields = all(dialog.getIconPanel(), JTextField.class, new ArrayList<>());
        // An ICO path of only a space must be refused when OK is pressed.
        GuiTestSupport.onEdt(() -> fields.get(fields.size() - 2).setText(" "));
        // The click is posted rather than run with onEdt. It opens an alert and doesn't return
        // while the alert is up, so the test thread must stay free to find and close it.
        SwingUtilities.invokeLater(dialog.getOkButton()::doClick);
        Window alert = null;
        // Polls up to 200 times at 50 ms, about 10 s in all, for any other showing JDialog, which
        // is taken to be the alert.
        for (int i = 0; i < 200 && alert == null; i++) {
            Thread.sleep(50);
            alert = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w != dialog && w.isShowing()).findFirst().orElse(null);
        }
        assertNotNull(alert);
        alert.dispose();
        GuiTestSupport.onEdt(() -> {
            // The icon dialog is still open after the alert, so the refused OK changed nothing. A
            // valid path then closes it.
            assertTrue(dialog.isShowing());
            fields.get(fields.size() - 2).setText("other.ico");
            dialog.getOkButton().doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("other.ico", ((IconSettings)editor.getCellEditorValue()).getWindowsIcon());
        // Only the accepted OK reports a change, so the refused one must have left modifications
        // at 0.
        assertEquals(1, modifications);
    }

    private static IconEditDialog open(IconCellEditor editor) throws Exception {
        // Row 0, column 1 and the value "icon" don't matter here, because host() returns the same
        // Property for every row.
        Component cell = editor.getTableCellEditorComponent(new JTable(), "icon", true, 0, 1);
        // The click is posted rather than awaited because it doesn't return until the dialog
        // closes. waitForDialog then hands the open dialog to the test.
        SwingUtilities.invokeLater(() -> GuiTestSupport.find((Container)cell, JButton.class, null).doClick());
        return GuiTestSupport.waitForDialog(IconEditDialog.class);
    }

    /**
     * Builds the StepContext the editor sees: the given settings as the stored icon and no owner
     * window. createComponent returns the bare text field, so the dialog's path fields are plain
     * JTextFields that all() can reach.
     */
    private StepContext host(ProjectConfig project, IconSettings settings) {
        ProjectContext context = new ProjectContext(project);
        Property property = new Property("icon", "The icon", IconSettings.class);
        return new StepContext() {
            @Override
            public IconSettings getIconSettings() {
                return settings;
            }

            @Override
            public Property getProperty(int row) {
                return property;
            }

            @Override
            public Window getOwnerWindow() {
                return null;
            }

            @Override
            public ProjectContext getFrame() {
                return context;
            }

            @Override
            public JComponent createComponent(JTextField textField) {
                return textField;
            }

            @Override
            public JComponent createComponent(JTextField textField, boolean compile) {
                return textField;
            }

            @Override
            public void modified() {
                modifications++;
            }
        };
    }

    private static AbstractButton button(Container container, String text) {
        // Takes the first button whose text matches exactly. orElseThrow fails with
        // NoSuchElementException when none matches.
        return all(container, AbstractButton.class, new ArrayList<>()).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Collects matches depth-first, in component order, into found and returns that list. A
     * component that matches is not searched further, so matches nested inside a match are
     * skipped.
     */
    private static <C extends Component> List<C> all(Container container, Class<C> type, List<C> found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container child) {
                all(child, type, found);
            }
        }
        return found;
    }
}
