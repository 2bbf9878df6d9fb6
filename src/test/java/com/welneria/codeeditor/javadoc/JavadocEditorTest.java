/*
 * Checks the URL editor of the Javadoc selector panel. The test edits the first table cell and
 * clicks the popup button that appears. The popup's first menu item opens a modal input dialog. An
 * ftp URL is rejected and the dialog stays open, while an https URL is stored in the row and ends
 * cell editing.
 */
package com.welneria.codeeditor.javadoc;

import com.welneria.internal.gui.GuiTestSupport;
import com.welneria.internal.gui.InputDialogBuilder;
import com.welneria.internal.gui.PopupMenuButton;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JavadocEditorTest {
    @BeforeAll
    static void setUp() {
        GuiTestSupport.installServices();
    }

    @Test
    void urlDialogRejectsNonHttpAndCommitsUrl() throws Exception {
        JFrame frame = new JFrame();
        // One-element arrays let the lambdas that run on the event thread hand the panel and
        // button back to the test thread.
        JavadocSelectorPanel<JavadocEntry>[] panel = new JavadocSelectorPanel[1];
        PopupMenuButton[] button = new PopupMenuButton[1];
        GuiTestSupport.onEdt(() -> {
            panel[0] = new JavadocSelectorPanel<>(frame) {};
            panel[0].setRows(List.of(new JavadocEntry("https://old")));
            frame.add(panel[0]);
            frame.pack();
            frame.setVisible(true);
            JTable table = panel[0].getTable();
            // Editing cell 0,0 is what puts the PopupMenuButton into the table, so the search
            // below has something to find.
            table.editCellAt(0, 0);
            button[0] = GuiTestSupport.find(table, PopupMenuButton.class, null);
            button[0].doClick();
        });
        // Run with start rather than onEdt: the menu item opens a modal dialog, and invokeAndWait
        // would block until it closed.
        CompletableFuture<Object> chosen = GuiTestSupport.start(() -> {
            JPopupMenu menu = (JPopupMenu)((JMenuItem)GuiTestSupport.find(frame.getLayeredPane(), JMenuItem.class, null)).getParent();
            ((JMenuItem)menu.getComponent(0)).doClick();
            return null;
        });
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> {
            JTextField field = GuiTestSupport.find(dialog, JTextField.class, "inputField");
            assertEquals("https://old", field.getText());
            field.setText("ftp://docs");
            dialog.getRootPane().getDefaultButton().doClick();
            // The rejected ftp URL leaves the dialog showing; the recorded message checked later
            // is the title that showMessage stores.
            assertTrue(dialog.isVisible());
            field.setText("https://docs/api");
            dialog.getRootPane().getDefaultButton().doClick();
        });
        // Completes only once the dialog has closed and the menu item's click has returned.
        GuiTestSupport.get(chosen);
        assertEquals(List.of("Invalid URL"), GuiTestSupport.messages);
        assertEquals("https://docs/api", panel[0].getRowAt(0).getUrl());
        assertFalse(panel[0].getTable().isEditing());
        frame.dispose();
    }
}
