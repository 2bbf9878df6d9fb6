/*
 * Lets the user edit a CertificateSelector by hand instead of picking from a keystore, choosing
 * either serial-based or label-based selection through a radio group. setupControls builds the
 * group and fields from the selector's stored values, createCenterPanel lays them out by source
 * type and the advanced flag, and doOk validates the chosen mode before writing it back. For a
 * FILE source only one ID field is shown: it reuses the serial field and relabels the serial
 * button "Key ID". Other sources show subject, issuer and serial. The selector passed in is
 * changed directly, and only when OK passes validation.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.fields.ExtendedTextField;
import com.install4j.GuiSupport;
import com.install4j.config.settings.CertificateSelector;
import com.install4j.config.settings.CertificateSource;
import com.install4j.config.settings.SelectionType;
import com.install4j.gui.ProjectContext;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CertificateDialog extends BaseDialog {

    public static final String SUBJECT_FIELD = "subjectTextField";
    public static final String ISSUER_FIELD = "issuerTextField";
    public static final String SERIAL_FIELD = "serialTextField";
    public static final String LABEL_FIELD = "labelTextField";

    private EnumRadioGroup<SelectionType> typeChooser;
    private JTextField subjectField;
    private JTextField issuerField;
    private JTextField serialField;
    private JTextField labelField;
    private final ProjectContext frame;
    private final CertificateSelector certificateConfig;
    private final CertificateSource sourceType;
    private final boolean advanced;

    /**
     * Every field is assigned before initDialog is called, so the overridden setup and layout
     * methods that read certificateConfig, sourceType and advanced find them set.
     */
    public CertificateDialog(ProjectContext frame, CertificateSelector certificateConfig, CertificateSource sourceType, boolean advanced) {
        super(frame.getFrame());
        this.frame = frame;
        this.certificateConfig = certificateConfig;
        this.sourceType = sourceType;
        this.advanced = advanced;
        initDialog();
    }

    @Override
    protected String getTitleText() {
        return "Configure Certificate";
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        // The group starts on the stored type, and each field below starts with the stored value
        // returned by its getter called with false.
        typeChooser = new EnumRadioGroup<>(SelectionType.values());
        typeChooser.setSelectedValue(certificateConfig.getType());

        JRadioButton serialButton = typeChooser.getButton(SelectionType.SERIAL);
        JRadioButton labelButton = typeChooser.getButton(SelectionType.LABEL);
        // Subject, issuer and serial are linked to the serial button and label to the label
        // button, so only the fields of the selected mode are editable.
        subjectField = GuiUtil.linkEnabled(createTextField(SUBJECT_FIELD, certificateConfig.getSubject(false)), serialButton);
        issuerField = GuiUtil.linkEnabled(createTextField(ISSUER_FIELD, certificateConfig.getIssuer(false)), serialButton);
        serialField = GuiUtil.linkEnabled(createTextField(SERIAL_FIELD, certificateConfig.getSerial(false)), serialButton);
        labelField = GuiUtil.linkEnabled(createTextField(LABEL_FIELD, certificateConfig.getLabel(false)), labelButton);
    }

    private JTextField createTextField(String name, String text) {
        ExtendedTextField field = new ExtendedTextField(text);
        field.setName(name);
        return field;
    }

    @Override
    protected JComponent createCenterPanel() {
        // Two columns with wrap: each addRow call fills one row with a label and a growing field,
        // and the radio buttons span both columns.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]"));
        panel.add(new MultilineLabel("Under normal circumstances you should select a certificate from the keystore, this configuration exists for advanced use cases."), "spanx, wrap para");
        // The radio buttons are only added in advanced mode. Without them the user cannot switch
        // modes, so OK uses the stored type, and the label row is not shown at all.
        if (advanced) {
            panel.add(typeChooser.getButton(SelectionType.SERIAL), "spanx");
        }
        if (sourceType == CertificateSource.FILE) {
            addRow(panel, "ID", serialField);
            typeChooser.getButton(SelectionType.SERIAL).setText("Key ID");
        } else {
            addRow(panel, "Subject", subjectField);
            addRow(panel, "Issuer", issuerField);
            addRow(panel, "Serial", serialField);
        }
        if (advanced) {
            panel.add(typeChooser.getButton(SelectionType.LABEL), "spanx");
            addRow(panel, "Label", labelField);
        }
        return panel;
    }

    private void addRow(JPanel panel, String label, JTextField field) {
        // In advanced mode labels are indented by the small indent so the rows sit under their
        // radio button. Otherwise no constraint is passed.
        panel.add(new JLabel(label + ":"), advanced ? "gapleft " + LayoutGaps.getSmallIndent() : null);
        panel.add(frame.createComponent(field), "growx");
    }

    @Override
    protected int getFrameWidth() {
        return 600;
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    @Override
    protected void doOk() {
        // When no type is selected or a check fails, nothing is written and the dialog stays open.
        // Checks run in order and stop at the first empty field.
        switch (typeChooser.getSelectedValue()) {
            case null:
                break;
            case SERIAL:
                if (sourceType == CertificateSource.FILE) {
                    if (validateNotEmpty("key ID", serialField)) {
                        certificateConfig.setType(SelectionType.SERIAL);
                        certificateConfig.setSerial(serialField.getText().trim());
                        // Serial mode clears the label so the selector holds only one mode's
                        // values. For a FILE source, subject and issuer are left as they were.
                        certificateConfig.setLabel("");
                        super.doOk();
                    }
                } else {
                    if (validateNotEmpty("subject", subjectField) &&
                            validateNotEmpty("issuer", issuerField) &&
                            validateNotEmpty("serial", serialField)) {
                        certificateConfig.setType(SelectionType.SERIAL);
                        certificateConfig.setSubject(subjectField.getText().trim());
                        certificateConfig.setIssuer(issuerField.getText().trim());
                        certificateConfig.setSerial(serialField.getText().trim());
                        certificateConfig.setLabel("");
                        super.doOk();
                    }
                }
                break;
            case LABEL:
                if (validateNotEmpty("label", labelField)) {
                    certificateConfig.setType(SelectionType.LABEL);
                    // Label mode clears subject, issuer and serial, the reverse of the serial
                    // branch.
                    certificateConfig.setSubject("");
                    certificateConfig.setIssuer("");
                    certificateConfig.setSerial("");
                    certificateConfig.setLabel(labelField.getText().trim());
                    super.doOk();
                }
                break;
        }
    }

    /**
     * Text that is only whitespace counts as empty. For example, "  " in the serial field focuses
     * that field and shows "The serial must not be empty.".
     */
    private boolean validateNotEmpty(String fieldName, JTextField field) {
        if (field.getText().trim().isEmpty()) {
            field.requestFocus();
            GuiSupport.showInfo(this, "Invalid input", "The " + fieldName + " must not be empty.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
}
