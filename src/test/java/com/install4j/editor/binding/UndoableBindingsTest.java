/*
 * Tests the undo support of bound editor controls. A stub BindingContext owns an UndoableBindings
 * built with itself and records every item the undo manager asks it to show; setUp binds a
 * BoundTextField to the value field. Typed characters are merged into one edit, undo and redo
 * restore both the model value and the field text, setting text from code records nothing, and an
 * edit that ends at its start value is dropped. Selector changes are merged into one undo step,
 * and removing and moving table rows give one undo step each.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UndoableBindingsTest {
    /**
     * Grows by one item each time the undo manager calls activateItem, which lets a check see
     * which page an undo brought into view.
     */
    private final List<ViewSelectorItem> activated = new ArrayList<>();
    /**
     * A lambda is enough because the item only has to report its name.
     */
    private final ViewSelectorItem page = () -> "Page";
    private final BindingContext context = new BindingContext() {
        // Built inside the context, with the context itself as argument, so undo and redo reach
        // activateItem and the other hooks of this same object.
        private final UndoableBindings undoManager = new UndoableBindings(this);

        @Override
        public void stopEditing() {
        }

        @Override
        public boolean isEditing() {
            return false;
        }

        @Override
        public void setUndoSuppressed(boolean value) {
        }

        @Override
        public UndoableBindings getUndoManager() {
            return undoManager;
        }

        @Override
        public void activateItem(ViewSelectorItem item) {
            activated.add(item);
        }
    };
    /**
     * The model that the field reads through its getter and writes through its setter; every check
     * starts from "old".
     */
    private String value = "old";
    private BoundTextField field;

    @BeforeEach
    void setUp() {
        field = new BoundTextField(page, context);
        // The label text becomes the subject of edit descriptions with its colon dropped: "Name:"
        // shows up as Changed "Name".
        UndoableBindings.setSubject("Name:", field);
        field.bind(() -> value, v -> value = v);
    }

    /**
     * Inserts one character at a time at the end, so each character is a separate document event
     * and the checks can test that they are merged into one edit.
     */
    private void type(String text) throws BadLocationException {
        Document document = field.getDocument();
        for (char c : text.toCharArray()) {
            document.insertString(document.getLength(), String.valueOf(c), null);
        }
    }

    @Test
    void typedTextIsUndoneAndRedoneAsOneEdit() throws BadLocationException {
        // Typing "er" after "old" writes "older" straight through to the model.
        type("er");
        assertEquals("older", value);
        UndoableBindings undoManager = context.getUndoManager();
        assertTrue(undoManager.getUndoDescription().endsWith("Changed \"Name\""));

        undoManager.undo();
        assertEquals("old", value);
        assertEquals("old", field.getText());
        // Undo asked the context to show the field's page exactly once.
        assertEquals(List.of(page), activated);
        // Both typed characters were removed by a single undo, so nothing is left to undo.
        assertFalse(undoManager.canUndo());

        undoManager.redo();
        assertEquals("older", value);
        assertEquals("older", field.getText());
    }

    @Test
    void loadingAndSettingTextRecordsNothing() {
        // Text set from code neither reaches the model nor becomes an undo step.
        field.setText("other");
        assertFalse(context.getUndoManager().canUndo());
        assertEquals("old", value);
    }

    @Test
    void editThatEndsAtTheStartIsDropped() throws BadLocationException {
        // Typing "x" gives "oldx"; removing that character at offset 3 brings the text back to
        // "old", so the edit changes nothing, is dropped, and leaves nothing to undo.
        type("x");
        field.getDocument().remove(3, 1);
        assertEquals("old", value);
        assertFalse(context.getUndoManager().canUndo());
    }

    @Test
    void clearingAComboBoxAfterAnotherChangeIsStoredAndUndoneAsOneEdit() {
        JComboBox<String> box = new JComboBox<>(new String[] {"old", "new"});
        UndoableBindings undoManager = context.getUndoManager();
        // Two bindSelector calls on the same box set the value to "new" and then to null. A single
        // undo goes back to "old" and leaves nothing further, so the clearing was merged with the
        // change before it.
        undoManager.bindSelector(resolve -> value, v -> value = v, () -> "new", box::setSelectedItem, page, box, "Changed");
        undoManager.bindSelector(resolve -> value, v -> value = v, () -> null, box::setSelectedItem, page, box, "Changed");
        assertNull(value);

        undoManager.undo();
        assertEquals("old", value);
        assertFalse(undoManager.canUndo());
    }

    @Test
    void removedAndMovedTableRowsComeBack() {
        // Automatic selector setup is turned off, so initSelector is called explicitly once the
        // anonymous subclass exists.
        BoundSelectorTable<Row> table = new BoundSelectorTable<>(null, context) {
            @Override
            protected boolean isAutoInitSelector() {
                return false;
            }

            @Override
            public ColumnSpecProvider[] getColumnSpecsProviders() {
                return Column.values();
            }

            @Override
            public ViewActivatorProvider activatorProvider() {
                return ViewActivator.noop();
            }
        };
        table.initSelector();
        Row a = new Row("a"), b = new Row("b"), c = new Row("c");
        table.setRows(List.of(a, b, c));

        // Removing b gives [a, c]; selecting c and moving it up gives [c, a]. Each action is a
        // separate undo step, so the undos unwind them one at a time and redo repeats only the
        // removal.
        table.setSelectedElement(b);
        table.removeItem();
        table.setSelectedElement(c);
        table.moveItemUp();
        assertEquals(List.of(c, a), table.getRows());

        context.getUndoManager().undo();
        assertEquals(List.of(a, c), table.getRows());
        context.getUndoManager().undo();
        assertEquals(List.of(a, b, c), table.getRows());
        context.getUndoManager().redo();
        assertEquals(List.of(a, c), table.getRows());
    }

    /**
     * A single column is enough for the table to show rows.
     */
    enum Column implements ColumnSpecProvider {
        NAME;

        @Override
        public ColumnSpec getColumnSpec() {
            return new ColumnSpec().name("Name").type(String.class);
        }
    }

    /**
     * Row overrides members declared with the raw Enum type, hence the suppressed warning.
     */
    @SuppressWarnings("rawtypes")
    static class Row extends TableRow {
        private final String name;

        Row(String name) {
            this.name = name;
        }

        @Override
        protected Class<? extends Enum> getColumnClass() {
            return Column.class;
        }

        @Override
        protected Object getValueAt(Enum column) {
            // Every column shows the row name.
            return name;
        }
    }
}
