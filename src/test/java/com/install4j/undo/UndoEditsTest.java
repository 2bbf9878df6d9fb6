/*
 * Tests that undo and redo of table, rename and property edits put the model back exactly. Each
 * test first performs the edit directly on the table or property grid, then builds the matching
 * change object from the before and after values, and calls undo and redo on it. The table is an
 * anonymous ElementsTable whose bean list is the test's own beans list. Assertions on that list
 * therefore see every change the table makes. The binding context is a stub that never reports
 * editing and does nothing when asked to stop editing, suppress undo or activate an item.
 */
package com.install4j.undo;

import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ActionConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.GroupBean;
import com.install4j.config.application.ScreenConfig;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.frontend.gui.views.elements.ElementRow;
import com.install4j.frontend.gui.views.elements.ElementsTable;
import com.install4j.frontend.gui.views.forms.EditorContext;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.install4j.runtime.beans.actions.misc.LoadResponseFileAction;
import com.install4j.runtime.beans.screens.WelcomeScreen;
import com.welneria.internal.gui.view.ViewSelectorItem;
import com.jidesoft.grid.Property;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UndoEditsTest {
    private final BindingContext context = new BindingContext() {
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
            // Returns a new UndoableBindings on every call, so nothing recorded through one call
            // is visible through the next.
            return new UndoableBindings(this);
        }

        @Override
        public void activateItem(ViewSelectorItem item) {
        }
    };
    private final List<BeanConfig> beans = new ArrayList<>();
    private ProjectConfig project;
    private ElementsTable table;

    @BeforeAll
    static void showable() {
        // Set before any test so that AWT is not headless when the table and grid components are
        // constructed.
        System.setProperty("java.awt.headless", "false");
    }

    @BeforeEach
    void setUp() throws Exception {
        project = ProjectConfig.createRootElement();
        // The order a, b, c matters: every assertion below compares names against this order.
        for (String name : List.of("a", "b", "c")) {
            ScreenConfig screen = new ScreenConfig(project, new WelcomeScreen());
            screen.setName(name);
            beans.add(screen);
        }
        // getBeanConfigs hands back the test's own list, so removing or grouping rows edits beans
        // in place; the editor context is null throughout.
        table = new ElementsTable() {
            @Override
            public List<BeanConfig> getBeanConfigs() {
                return beans;
            }

            @Override
            public EditorContext getEditorContext() {
                return null;
            }
        };
        // One row per bean, in the same order, so row i stands for beans.get(i).
        table.setRows(beans.stream().map(ElementRow::new).toList());
    }

    @Test
    void removedRowsComeBackInPlaceOnUndo() {
        // Removes rows 0 and 2 (a and c), leaving [b]; undo must put both back at their old
        // positions to give [a, b, c].
        List<ElementRow> removed = List.of(table.getRowAt(0), table.getRowAt(2));
        table.removeElements(removed);
        // The change is built after the removal, as it would be after a real delete, with the
        // selection as it is at that point.
        ListRemoveChange edit = new ListRemoveChange(removed, table, new SelectionSnapshot(table), "screen", context);

        edit.undo();
        assertEquals(List.of("a", "b", "c"), names(beans));
        edit.redo();
        assertEquals(List.of("b"), names(beans));
    }

    @Test
    void groupingIsUndoneAndRedone() {
        GroupBean group = new GroupBean(project);
        List<ElementRow> rows = List.of(table.getRowAt(1), table.getRowAt(2));
        table.selectRows(rows);
        // Grouping b and c replaces them in beans with the group, giving [a, group], which redo
        // must rebuild.
        table.groupRows(group);
        RowRestoreChange edit = new RowRestoreChange(rows, table.getSelectedRow(), table, null, "screen", context);

        edit.undo();
        assertEquals(List.of("a", "b", "c"), names(beans));
        assertTrue(group.getBeanConfigs().isEmpty());
        edit.redo();
        assertEquals(List.of(beans.get(0), group), beans);
        assertEquals(List.of("b", "c"), names(group.getBeanConfigs()));
    }

    @Test
    void renameChangesNameAndCommentTogether() {
        ElementRow row = table.getRowAt(1);
        // The name is set first, as the editor would do; the change then records name b to beta
        // and comment empty to second, and undo and redo must move both together.
        row.getConfig().setName("beta");
        NameChange edit = new NameChange("b", "beta", "", "second", row, table, null, "screen", context);

        edit.undo();
        assertEquals("b", row.getConfig().getName(false));
        assertEquals("", row.getConfig().getComment());
        edit.redo();
        assertEquals("beta", row.getConfig().getName(false));
        assertEquals("second", row.getConfig().getComment());
    }

    @Test
    void propertyValueAndTextEditsAreWrittenToTheBean() {
        LoadResponseFileAction action = new LoadResponseFileAction();
        ActionConfig config = new ActionConfig(project, action);
        PropertyGrid grid = new PropertyGrid(config);
        Property property = grid.findProperty(new Property("excludedVariables", null, String[].class));
        String[] newValue = {"x"};
        // The value is written through the grid first; the change records null as the old value,
        // which undo must restore on the bean.
        grid.setValueAt(newValue, grid.getRowIndex(property), 1);
        PropertyValueChange valueChange = new PropertyValueChange(property, null, newValue, grid, "value", null, context, false);

        valueChange.undo();
        assertNull(action.getExcludedVariables());
        valueChange.redo();
        assertArrayEquals(newValue, action.getExcludedVariables());

        // After undo and redo the text override for the property must hold the new text ${b}.
        PropertyTextChange textChange = new PropertyTextChange(property, "${a}", "${b}", grid, "text", null, context, false);
        textChange.undo();
        textChange.redo();
        assertEquals("${b}", config.getTextOverrides().get("excludedVariables"));
        // Switching to value mode with ${b} as the text: undo shows ${b} in the cell again, and
        // redo drops the text override.
        PropertyRenameChange modeChange = new PropertyRenameChange(PropertyGrid.Mode.VALUE, "${b}", property, grid, "mode", null, context, false);
        modeChange.undo();
        assertEquals("${b}", grid.getValueAt(grid.getRowIndex(property), 1));
        modeChange.redo();
        assertFalse(config.getTextOverrides().containsKey("excludedVariables"));
    }

    @Test
    void textEnteredInACellOfATypedPropertyInTextModeStaysText() {
        LoadResponseFileAction action = new LoadResponseFileAction();
        ActionConfig config = new ActionConfig(project, action);
        PropertyGrid grid = new PropertyGrid(config);
        Property property = grid.findProperty(new Property("excludedVariables", null, String[].class));
        // Putting an override in directly puts the property into text mode before the cell is
        // edited.
        config.getTextOverrides().put("excludedVariables", "${a}");

        // A string written into a String[] property in text mode must replace the override, not be
        // converted into a typed value.
        grid.setValueAt("${b}", grid.getRowIndex(property), 1);
        assertEquals("${b}", config.getTextOverrides().get("excludedVariables"));
        assertEquals("${b}", grid.getValueAt(grid.getRowIndex(property), 1));
    }

    private static List<String> names(List<BeanConfig> configs) {
        // Uses getName(false), the same form the rename assertions read.
        return configs.stream().map(c -> c.getName(false)).toList();
    }
}
