/*
 * Shows a table of LabelIdRow entries and lets the user pick one token certificate. It also
 * records how the pick was confirmed: by ID through the OK button, or by label through an extra
 * button. The static create method picks between this two-button dialog and a nested single-column
 * variant. That variant hides the first view column, searches one column and keeps the plain OK
 * button. Callers read getSelectedEntry and getSelectionMode once the dialog is confirmed.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.TableSelectionDialog;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.install4j.config.settings.SelectionType;
import com.install4j.signing.hardware.token.TokenCertificate;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CertificateSelectorDialog2 extends TableSelectionDialog<LabelIdRow> {
    private JButton labelButton;
    
    /**
     * Stays SERIAL unless the label button confirms the dialog. The single-column variant never
     * adds that button to its panel, so there it stays SERIAL.
     */
    @NotNull
    private SelectionType selectionMode = SelectionType.SERIAL;

    public static CertificateSelectorDialog2 create(Window parentWindow, List<LabelIdRow> rows, String dialogTitleKey, String selectionLabelKey, boolean showColumns) {
        return showColumns ? new CertificateSelectorDialog2(parentWindow, rows, dialogTitleKey, selectionLabelKey) : new SingleColumnCertificateSelectorDialog(parentWindow, rows, dialogTitleKey, selectionLabelKey);
    }
    
    private CertificateSelectorDialog2(Window parentWindow, List<LabelIdRow> rows, String dialogTitleKey, String selectionLabelKey) {
        super(parentWindow, rows, dialogTitleKey, selectionLabelKey, 800, 500);
    }

    @Override
    protected ColumnSpecProvider[] getColumnDescriptors() {
        return LabelIdColumn.values();
    }

    @Override
    protected void updateButtons() {
        LabelIdRow row = getSelectedElement();
        // With no row selected the label button is disabled; the base class then updates its own
        // buttons.
        labelButton.setEnabled(row != null);
        super.updateButtons();
    }

    @NotNull
    public SelectionType getSelectionMode() {
        return selectionMode;
    }

    @Override
    protected int[] getSearchColumns() {
        return new int[]{0, 1};
    }

    protected boolean usesIdLabels() {
        return true;
    }

    @Override
    protected void setupComponent() {
        // Built before the base setup runs, because updateButtons, setupEventHandlers and
        // addAdditionalButtons all dereference labelButton.
        labelButton = new JButton("Select by label");
        super.setupComponent();
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        labelButton.addActionListener(e -> {
            // The mode is set before doOk, so a caller reading getSelectionMode after confirmation
            // sees LABEL.
            selectionMode = SelectionType.LABEL;
            doOk();
        });
    }

    @Override
    protected JButton createOkButton() {
        // When false, the base OK button is used and no label button is added, leaving ID
        // selection as the only path.
        if (usesIdLabels()) {
            return new JButton("Select by ID");
        } else {
            return super.createOkButton();
        }
    }

    @Override
    protected void addAdditionalButtons(JPanel buttonPanel) {
        super.addAdditionalButtons(buttonPanel);
        if (usesIdLabels()) {
            // The layout tag places the button among the confirm buttons, and sgy puts it in the
            // buttons size group vertically.
            buttonPanel.add(labelButton, "tag ok, sgy buttons");
        }
    }

    @Nullable
    public TokenCertificate getSelectedEntry() {
        LabelIdRow row = getSelectedElement();
        // Null when no row is selected.
        return row == null ? null : row.getEntry();
    }
    
    private static class SingleColumnCertificateSelectorDialog extends CertificateSelectorDialog2 {
        public SingleColumnCertificateSelectorDialog(Window parentWindow, List<LabelIdRow> rows, String dialogTitleKey, String selectionLabelKey) {
            super(parentWindow, rows, dialogTitleKey, selectionLabelKey);
        }

        @Override
        protected void setupControls() {
            super.setupControls();
            // Takes the first view column, so the column model must have at least one column or
            // nextElement throws. Removing it from the column model hides it only in the view; the
            // table model still holds it.
            TableColumn column = (TableColumn)getTable().getColumnModel().getColumns().nextElement();
            getTable().getColumnModel().removeColumn(column);
            // The row sorter addresses model columns, so index 1 is unaffected by the hidden view
            // column; with the default sorter a first toggle sorts ascending.
            getTable().getRowSorter().toggleSortOrder(1);
        }

        @Override
        protected int[] getSearchColumns() {
            return new int[]{0};
        }

        @Override
        protected boolean usesIdLabels() {
            return false;
        }
    }
}
