/*
 * Table dialog for picking one certificate, with two ways to confirm. The OK button, relabeled
 * "Select by serial", leaves the type at SERIAL, while the extra "Select by label" button sets
 * LABEL and then calls doOk. create chooses between this full form and a private subclass that
 * hides the label column and the label button, leaving only the plain OK button. Callers read
 * getSelectedType and getSelectedCertificate after the dialog closes.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.TableSelectionDialog;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.install4j.config.settings.SelectionType;
import com.install4j.signing.keystore.KeystoreCertificate;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CertificateSelectorDialog extends TableSelectionDialog<CertificateRow> {
    private JButton labelButton;

    /**
     * Only the label button changes this, so after a plain OK it reads SERIAL.
     */
    @NotNull
    private SelectionType selectedType = SelectionType.SERIAL;

    public static CertificateSelectorDialog create(Window window, List<CertificateRow> rows, String title, String instructions, boolean multiCertificate) {
        return multiCertificate ? new CertificateSelectorDialog(window, rows, title, instructions) : new SerialOnlySelectorDialog(window, rows, title, instructions);
    }

    private CertificateSelectorDialog(Window owner, List<CertificateRow> rows, String title, String intructions) {
        super(owner, rows, title, intructions, 1000, 500);
    }

    @Override
    protected ColumnSpecProvider[] getColumns() {
        return CertificateColumn.values();
    }


    @Override
    protected void selectionChanged() {
        // The label button is enabled only while a row is selected and its certificate reports
        // isSelectable.
        CertificateRow row = (CertificateRow) getSelectedRow();
        labelButton.setEnabled(row != null && row.getCertificate().isSelectable());
        super.selectionChanged();
    }

    @NotNull
    public SelectionType getSelectedType() {
        return selectedType;
    }

    @Override
    protected int[] getFilterColumns() {
        // Indexes 0, 1 and 2 are label, subject and issuer in CertificateColumn order.
        return new int[]{0, 1, 2};
    }

    protected boolean hasSerialSelect() {
        return true;
    }

    @Override
    protected void setupComponent() {
        // Created before the inherited setup runs, so the overrides below that use labelButton do
        // not see null.
        labelButton = new JButton("Select by label");
        super.setupComponent();
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        labelButton.addActionListener(e -> {
            selectedType = SelectionType.LABEL;
            doOk();
        });
    }

    @Override
    protected JButton createOkButton() {
        if (hasSerialSelect()) {
            return new JButton("Select by serial");
        } else {
            return super.createOkButton();
        }
    }

    @Override
    protected void addAdditionalButtons(JPanel buttonsPanel) {
        super.addAdditionalButtons(buttonsPanel);
        if (hasSerialSelect()) {
            buttonsPanel.add(labelButton, "tag ok, sgy buttons");
        }
    }

    @Nullable
    public KeystoreCertificate getSelectedCertificate() {
        CertificateRow row = (CertificateRow) getSelectedRow();
        return row == null ? null : row.getCertificate();
    }

    private static class SerialOnlySelectorDialog extends CertificateSelectorDialog {
        public SerialOnlySelectorDialog(Window owner, List<CertificateRow> rows, String title, String intructions) {
            super(owner, rows, title, intructions);
        }

        @Override
        protected void setupControls() {
            super.setupControls();
            // hides the label column
            getTable().getColumnModel().removeColumn(getTable().getColumnModel().getColumns().nextElement());
            // RowSorter.toggleSortOrder takes a model index, so this sorts by model column 1,
            // SUBJECT, even though the first view column was just removed.
            getTable().getRowSorter().toggleSortOrder(1);
        }

        @Override
        protected int[] getFilterColumns() {
            // Index 0, the label, is left out of filtering because its column is not shown.
            return new int[]{1, 2};
        }

        @Override
        protected boolean hasSerialSelect() {
            return false;
        }
    }
}
