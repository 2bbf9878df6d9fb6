/*
 * Builds the license form in its constructor, first setupControls and then layoutControls, with
 * three radio modes that each enable only their own fields. The subclass reads the result in
 * validateAndSave through getEnteredKey, isAutoEvalSelected and the licensee getters.
 * buildAutoEvalRequestParams turns the evaluation fields into request parameters. The hooks for
 * extra rows run during this constructor, before the subclass's own field initializers.
 */
package com.welneria.internal.license;

import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.GuiUtil;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The form of the license dialog: a license key, a request for an evaluation key, or a floating
 * license from a license server. Products add their own rows to the evaluation form and to the
 * floating panel.
 */
public abstract class LicensePanel extends JPanel {
    private EnumRadioGroup<Mode> modes;
    private JTextField keyField;
    private JTextField nameField;
    private JTextField organizationField;
    private JTextField emailField;
    private JTextField serverField;

    protected LicensePanel() {
        // Two columns: labels first, then fields that take the remaining width.
        super(new MigLayout("", "[][grow, fill]"));
        setupControls();
        layoutControls();
    }

    /**
     * Checks the entries and keeps an accepted license; returns whether the dialog may close.
     */
    public abstract boolean validateAndSave();

    protected abstract void addSpecialFloatingElements(JPanel panel);

    protected abstract int getAutoEvalValidity();

    protected abstract String getAutoEvalProduct();

    protected abstract int getProductVersion();

    /**
     * Called from the constructor before the layout is built; an override must call this, since
     * layoutControls uses every field it creates.
     */
    protected void setupControls() {
        modes = new EnumRadioGroup<>(Mode.values());
        // 30 columns sets the preferred width of the key field; the other fields take their width
        // from the growing column.
        keyField = new JTextField(30);
        nameField = new JTextField();
        organizationField = new JTextField();
        emailField = new JTextField();
        serverField = new JTextField();
    }

    /**
     * Adds rows of the product's own below the evaluation form; extraConstraints places a row in
     * the field column.
     */
    protected void addSpecialAutoEvalElements(String extraConstraints) {
    }

    /**
     * Enables the component only while the evaluation request is selected.
     */
    protected <C extends JComponent> C associateWithAutoEval(C component) {
        // Returns the same component so that callers can add it in one expression.
        return GuiUtil.linkEnabled(component, modes.getButton(Mode.EVALUATION));
    }

    /**
     * Shows the form afresh with the license key selected.
     */
    public void update() {
        modes.setSelected(Mode.KEY);
    }

    protected boolean isAutoEvalSelected() {
        return modes.isSelected(Mode.EVALUATION);
    }

    /**
     * The key to check: the entered key, or for a floating license the server as a floating key.
     */
    protected String getEnteredKey() {
        if (modes.isSelected(Mode.FLOATING)) {
            // For example a server entry " host:7000 " gives "FLOAT:host:7000", which
            // LicenseSettings.validate recognizes by its prefix.
            return LicenseSettings.FLOATING_PREFIX + serverField.getText().trim();
        }
        return keyField.getText().trim();
    }

    protected String getLicenseeName() {
        return nameField.getText().trim();
    }

    protected String getOrganization() {
        return organizationField.getText().trim();
    }

    public void buildAutoEvalRequestParams(Map<String, String> map) {
        // put overwrites any entries with the same names already in the map.
        map.put("product", getAutoEvalProduct());
        map.put("version", String.valueOf(getProductVersion()));
        map.put("validity", String.valueOf(getAutoEvalValidity()));
        map.put("name", getLicenseeName());
        map.put("organization", getOrganization());
        map.put("email", emailField.getText().trim());
    }

    private void layoutControls() {
        add(modes.getButton(Mode.KEY), "span, wrap");
        add(new JLabel("License key:"), "gapleft 20");
        add(GuiUtil.linkEnabled(keyField, modes.getButton(Mode.KEY)), "wrap");
        // "wrap para" leaves a paragraph gap before the evaluation rows.
        add(modes.getButton(Mode.EVALUATION), "span, wrap para");
        addAutoEvalRow("Name:", nameField);
        addAutoEvalRow("Organization:", organizationField);
        addAutoEvalRow("Email:", emailField);
        // The leading comma appends to a row's constraints, and "skip 1" puts the product's rows
        // in the field column, under the labels.
        addSpecialAutoEvalElements(", skip 1");
        add(modes.getButton(Mode.FLOATING), "span, wrap para");
        JPanel floatingPanel = new JPanel(new MigLayout("insets 0", "[][grow, fill]"));
        floatingPanel.add(new JLabel("License server:"));
        floatingPanel.add(GuiUtil.linkEnabled(serverField, modes.getButton(Mode.FLOATING)));
        // Called during construction, like addSpecialAutoEvalElements.
        addSpecialFloatingElements(floatingPanel);
        // "gapleft 20" indents the nested panel in line with the labels above.
        add(floatingPanel, "span, growx, gapleft 20");
    }

    private void addAutoEvalRow(String label, JTextField field) {
        add(associateWithAutoEval(new JLabel(label)), "gapleft 20");
        add(associateWithAutoEval(field), "wrap");
    }

    /**
     * toString returns each choice's label text.
     */
    private enum Mode {
        KEY("Enter a license key"),
        EVALUATION("Request an evaluation key"),
        FLOATING("Use a floating license");

        private final String displayName;

        Mode(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
}
