/*
 * Runs the selector actions against StringListEditor, a minimal ListEditor of strings. Its doAdd
 * appends "new" and selects it, and its setElementEnabled records disabled elements in a set.
 * actionsEditTheTableList applies move, remove, add, disable and enable to one editor in sequence,
 * and each expected list depends on the steps before it. removeWithoutSelectionAsksNothing checks
 * that remove with nothing selected changes nothing and records no message. All editor work runs
 * inside GuiTestSupport.onEdt.
 */
package com.welneria.internal.gui.selector;

import com.welneria.internal.gui.GuiTestSupport;
import com.welneria.internal.gui.selector.actions.AddAction;
import com.welneria.internal.gui.selector.actions.DisableSelectionAction;
import com.welneria.internal.gui.selector.actions.EnableSelectionAction;
import com.welneria.internal.gui.selector.actions.MoveDownAction;
import com.welneria.internal.gui.selector.actions.MoveUpAction;
import com.welneria.internal.gui.selector.actions.RemoveAction;
import com.welneria.internal.gui.selector.table.ElementEditorPanel;
import com.welneria.internal.gui.selector.table.ListEditor;

import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SelectorActionsTest {
    @BeforeAll
    static void setUp() {
        GuiTestSupport.installServices();
    }

    static class StringListEditor extends ListEditor<String> {
        StringListEditor() {
            super(null);
        }

        @Override
        protected ElementEditorPanel<String> createElementEditor(String s) {
            // A bare panel per element is enough here; the test only checks that one becomes the
            // active editor once an element is selected.
            return new ElementEditorPanel<>(this);
        }

        @Override
        protected TableCellRenderer createButtonPanel() {
            return new DefaultTableCellRenderer();
        }

        /**
         * Collects the elements the disable action switched off; enabling removes them again, and
         * the HashSet keeps a repeated disable from adding duplicates.
         */
        final java.util.Set<String> disabled = new java.util.HashSet<>();

        @Override
        protected void doAdd() {
            addElement("new");
            // Selecting the appended element is what makes "new" the selected object after
            // AddAction, and the target of the disable and enable steps.
            selectLast();
        }

        @Override
        protected void setElementEnabled(String element, boolean enabled) {
            if (enabled) {
                disabled.remove(element);
            } else {
                disabled.add(element);
            }
        }
    }

    @Test
    void actionsEditTheTableList() throws Exception {
        GuiTestSupport.onEdt(() -> {
            StringListEditor editor = new StringListEditor();
            editor.setElements(List.of("a", "b", "c"));
            // The move and remove actions below work on this selection, so it must be made first.
            editor.selectElement("a");
            assertNotNull(editor.getListTable().getActiveEditor());

            // "a" is already first, so moving it up leaves the order a, b, c unchanged.
            new MoveUpAction(editor).actionPerformed(null);
            assertEquals(List.of("a", "b", "c"), editor.getElements());
            // Moving "a" down swaps it with "b", giving b, a, c, and the selection follows "a" to
            // row 1.
            new MoveDownAction(editor).actionPerformed(null);
            assertEquals(List.of("b", "a", "c"), editor.getElements());
            assertEquals("a", editor.getSelectedObject());
            // The expanded row follows the moved element: row 1, which now holds "a", is expanded,
            // and row 0 is not.
            assertTrue(editor.getListTable().isExpanded(1));
            assertFalse(editor.getListTable().isExpanded(0));

            // Removing the selected "a" at index 1 leaves b, c and selects "c", the element that
            // moved into that index.
            new RemoveAction(editor).actionPerformed(null);
            assertEquals(List.of("b", "c"), editor.getElements());
            assertEquals("c", editor.getSelectedObject());
            // Remove with a selection records exactly one message. The count assumes the list was
            // empty when this test started, since this test does not clear it.
            assertEquals(1, GuiTestSupport.messages.size());

            new AddAction(editor, "Add", "Add one").actionPerformed(null);
            assertEquals(List.of("b", "c", "new"), editor.getElements());
            assertEquals("new", editor.getSelectedObject());

            new DisableSelectionAction(editor).actionPerformed(null);
            assertEquals(java.util.Set.of("new"), editor.disabled);
            new EnableSelectionAction(editor).actionPerformed(null);
            assertTrue(editor.disabled.isEmpty());
        });
    }

    @Test
    void removeWithoutSelectionAsksNothing() throws Exception {
        // The other test leaves a message in the shared list, and JUnit does not promise
        // declaration order, so the list is cleared first.
        GuiTestSupport.messages.clear();
        GuiTestSupport.onEdt(() -> {
            StringListEditor editor = new StringListEditor();
            // No element is selected here, which is the case under test.
            editor.setElements(List.of("a"));
            new RemoveAction(editor).actionPerformed(null);
            assertEquals(List.of("a"), editor.getElements());
            assertTrue(GuiTestSupport.messages.isEmpty());
        });
    }
}
