/*
 * Shows PKCS#11 slots in a three-column table of index, description and manufacturer, and lets the
 * user pick one. SlotColumn gives each column its name, width and value type and is handed to the
 * base dialog through getColumnDescriptors. SlotRow wraps one slot and maps each column to one of
 * the slot's properties.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.TableSelectionDialog;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.signing.pkcs11.slots.Pkcs11Slot;

import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

public class SlotSelectorDialog extends TableSelectionDialog<SlotSelectorDialog.SlotRow> {

    public SlotSelectorDialog(Window parentWindow, List<SlotRow> rows, String dialogTitleKey, String selectionLabelKey) {
        // The column widths 80 + 310 + 310 add up to 700, the first size value passed here.
        super(parentWindow, rows, dialogTitleKey, selectionLabelKey, 700, 400);
    }

    @Override
    protected ColumnSpecProvider[] getColumnDescriptors() {
        return SlotColumn.values();
    }

    @Override
    protected int[] getSearchColumns() {
        // Positions follow the SlotColumn order returned above: 1 is DESCRIPTION and 2 is
        // MANUFACTURER, so the numeric slot index is not searched.
        return new int[]{1, 2};
    }

    public enum SlotColumn implements ColumnSpecProvider {
        INDEX(new ColumnSpec().withName("Slot Index").withWidth(80).withType(Long.class)),
        DESCRIPTION(new ColumnSpec().withName("Description").withWidth(310).withType(String.class)),
        MANUFACTURER(new ColumnSpec().withName("Manufacturer").withWidth(310).withType(String.class));

        private final ColumnSpec columnSpec;

        SlotColumn(ColumnSpec columnSpec) {
            this.columnSpec = columnSpec;
        }

        @Override
        public ColumnSpec getColumnSpec() {
            return this.columnSpec;
        }

        @Override
        public String toString() {
            // The display name doubles as the text form, so INDEX prints as Slot Index.
            return this.columnSpec.getName();
        }
    }
    
    public static class SlotRow extends TableRow {
        private final Pkcs11Slot slot;

        public static List<SlotRow> toRows(List<Pkcs11Slot> slots) {
            // Builds one row per slot in list order; an empty list yields an empty list.
            return slots.stream().map(SlotRow::new).collect(Collectors.toList());
        }

        public SlotRow(Pkcs11Slot slot) {
            this.slot = slot;
        }

        public Pkcs11Slot getSlot() {
            return this.slot;
        }

        protected Object getCellValue(SlotColumn column) {
            // The switch expression has no default, so it must cover every SlotColumn; adding a
            // constant without a case here fails to compile.
            return switch (column) {
                case INDEX -> this.slot.getIndex();
                case DESCRIPTION -> this.slot.getDescription();
                case MANUFACTURER -> this.slot.getManufacturer();
            };
        }

        @Override
        protected Class<SlotColumn> getColumnClass() {
            return SlotColumn.class;
        }

        @Override
        protected Object getValueAt(Enum column) {
            // The column must be a SlotColumn, as getColumnClass declares; any other enum throws
            // ClassCastException.
            return this.getCellValue((SlotColumn)column);
        }
    }
}
