/*
 * Editor panel for one ServiceEntry in the service list. It shows a check box that includes the
 * service, plus startup type, account and a dependencies text field, whose labels and controls
 * follow that check box. Any change in a control calls pushToEntry, which copies all four values
 * into the current entry, marks the list panel modified and redraws the cell. rebuild loads the
 * current entry into the controls with the updating flag set, so the events fired during loading
 * do not write back half-loaded values. reset copies the controls into the entry once more before
 * the inherited reset.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.gui.selector.table.ElementEditorPanel;
import com.welneria.internal.gui.selector.table.ListEditor;
import com.install4j.config.launcher2.StartAccount;
import com.install4j.config.launcher2.StartupType;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

class ServiceEditor extends ElementEditorPanel<ServiceEntry> {

    private JCheckBox enabledCheck;
    private JComboBox<StartupType> startupTypeCombo;
    private JComboBox<StartAccount> accountCombo;
    private VariableTextField dependenciesField;
    private JLabel startupLabel;
    private JLabel accountLabel;
    private JLabel dependenciesLabel;
    /**
     * True only while rebuild fills the controls; pushToEntry ignores events during that time.
     */
    private boolean updating;

    ServiceEditor(ServiceListPanel parent) {
        super(parent);
    }

    protected ServiceListPanel getListPanel() {
        // The inherited editor must be a ServiceListPanel, or this cast throws ClassCastException.
        return (ServiceListPanel) super.getEditor();
    }

    @Override
    protected int getSpacing() {
        // Adds 20 pixels to the inherited spacing.
        return super.getSpacing() + 20;
    }

    @Override
    protected void initRenderer() {
        this.enabledCheck = new JCheckBox("Install this service");
        // bindEnabled ties the enabled state of each control, and of each label below, to
        // enabledCheck.
        this.startupTypeCombo = GuiUtil.bindEnabled(new JComboBox<>(StartupType.values()), enabledCheck);
        this.accountCombo = GuiUtil.bindEnabled(new JComboBox<>(StartAccount.values()), enabledCheck);
        this.dependenciesField = GuiUtil.bindEnabled(new VariableTextField(), enabledCheck);

        this.startupLabel = GuiUtil.bindEnabled(new JLabel("Startup type:"), enabledCheck);
        this.accountLabel = GuiUtil.bindEnabled(new JLabel("Account:"), enabledCheck);
        this.dependenciesLabel = GuiUtil.bindEnabled(new JLabel("Dependencies:"), enabledCheck);
        super.initRenderer();
    }

    @Override
    protected JComponent createContent() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        HelpUtil.addWithHelp(styleComponent(enabledCheck), "spanx", p,
                "When checked, this service is registered during MSIX installation. Unchecked rows are kept in the project but excluded from the package.");
        final String gapLeft = "gapleft " + LayoutGaps.gap();
        p.add(styleComponent(startupLabel), gapLeft);
        HelpUtil.addWithHelp(startupTypeCombo, "", p, "When Windows starts this service.");
        p.add(styleComponent(accountLabel), gapLeft);
        HelpUtil.addWithHelp(styleComponent(accountCombo), "", p, "Account context under which the service runs.");
        p.add(styleComponent(dependenciesLabel), gapLeft);
        HelpUtil.addWithHelp(styleComponent(dependenciesField), "growx", p,
                "Comma-separated list of Windows service names that must start before this one.");
        return styleComponent(p);
    }

    @Override
    protected void installFocusListener() {
        super.installFocusListener();
        // One listener serves the check box and both combos, and each fired action writes all four
        // values, not just the one that changed.
        ActionListener pusher = e -> pushToEntry();
        enabledCheck.addActionListener(pusher);
        startupTypeCombo.addActionListener(pusher);
        accountCombo.addActionListener(pusher);
        // All three document events push, so each typed or deleted character updates the entry's
        // dependency text.
        dependenciesField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                pushToEntry();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                pushToEntry();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                pushToEntry();
            }
        });
    }

    private void pushToEntry() {
        ServiceEntry entry = getElement();
        // Nothing is written while no element is selected or the controls are being loaded.
        if (entry == null || updating) {
            return;
        }
        entry.setEnabled(enabledCheck.isSelected());
        entry.setStartupType((StartupType) startupTypeCombo.getSelectedItem());
        entry.setAccountType((StartAccount) accountCombo.getSelectedItem());
        entry.setDependencies(dependenciesField.getText());
        // After writing, the list panel is marked modified and the entry's cell is redrawn, so the
        // list shows the new state.
        getListPanel().modified();
        refreshCell();
    }

    @Override
    protected void rebuild() {
        super.rebuild();
        ServiceEntry entry = getElement();
        if (entry == null) {
            return;
        }
        // setSelectedItem on the combos and setText on the field fire action and document events,
        // with setText firing a remove and then an insert. The flag makes pushToEntry drop these
        // events, which would otherwise write partly loaded values and mark the list modified on a
        // mere selection change.
        updating = true;
        try {
            enabledCheck.setSelected(entry.isEnabled());
            startupTypeCombo.setSelectedItem(entry.getStartupType());
            accountCombo.setSelectedItem(entry.getAccountType());
            dependenciesField.setText(entry.getDependencies());
        } finally {
            // Cleared in finally, so an exception during loading cannot leave pushToEntry
            // permanently silenced.
            updating = false;
        }
        // Enabled states are set from the entry directly, matching what enabledCheck now shows.
        boolean enabled = entry.isEnabled();
        startupLabel.setEnabled(enabled);
        accountLabel.setEnabled(enabled);
        dependenciesLabel.setEnabled(enabled);
        startupTypeCombo.setEnabled(enabled);
        accountCombo.setEnabled(enabled);
        dependenciesField.setEnabled(enabled);
    }

    @Override
    public void reset() {
        ServiceEntry entry = getElement();
        // With no entry selected, only the inherited reset runs.
        if (entry == null) {
            super.reset();
            return;
        }
        // Writes the controls into the entry without checking the updating flag, marking the list
        // modified or redrawing the cell, then lets the inherited reset run.
        entry.setEnabled(enabledCheck.isSelected());
        entry.setStartupType((StartupType) startupTypeCombo.getSelectedItem());
        entry.setAccountType((StartAccount) accountCombo.getSelectedItem());
        entry.setDependencies(dependenciesField.getText());
        super.reset();
    }

    @Override
    protected ListEditor getEditor() {
        return getListPanel();
    }
}
