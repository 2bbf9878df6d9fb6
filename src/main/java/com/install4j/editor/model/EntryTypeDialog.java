/*
 * Shows a dialog in which a radio button per entry type selects which FormPanel a card layout
 * displays. initComponents builds one button and one reflectively created panel for each visible
 * type. showDialog clears every panel and builds a new section from the selected one. editConfig
 * finds the type by the section's class, loads the section, and writes the values back after OK.
 * The type selector is hidden when there is one type and throughout an edit.
 */
package com.install4j.editor.model;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.util.TextUtil;

import java.awt.CardLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.variables.ComponentFactory;

public abstract class EntryTypeDialog extends BaseDialog {

    /**
     * Both values are set in the constructor and passed on to panels through the getters.
     */
    private ComponentFactory componentFactory;
    private BaseConfigProvider configContext;

    private JPanel detailPanel;
    private CardLayout cardLayout;
    /**
     * Only visible types get entries here and in panels, so a lookup for a hidden type yields
     * null.
     */
    private Map<EntryType, JRadioButton> radioButtons = new HashMap<>();
    private Map<EntryType, FormPanel> panels = new HashMap<>();
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JPanel entryTypePanel;

    public EntryTypeDialog(Window parent, ComponentFactory componentFactory, BaseConfigProvider configContext) {
        super(parent);
        init(componentFactory, configContext);
    }

    private void init(ComponentFactory componentFactory, BaseConfigProvider configContext) {
        this.componentFactory = componentFactory;
        this.configContext = configContext;
    }

    protected abstract List<? extends EntryType> getEntryTypes();

    public ConfigSection showDialog() {
        // Clearing every panel makes a new entry start from blank fields rather than from the
        // previous input.
        for (FormPanel panel : panels.values()) {
            panel.clearValue();
        }
        clearLastBounds();
        setTitle(getTitleText());
        setVisible(true);
        // The outcome is read only after setVisible returns: null when canceled, otherwise a new
        // section.
        return isCanceled() ? null : createConfig();
    }

    public void editConfig(ConfigSection configSection) {
        // The type selector is hidden so that an edit keeps the section's type. The finally block
        // restores it even when the lookup throws.
        entryTypePanel.setVisible(false);
        try {
            EntryType entryType = findEntryTypeFor(configSection);
            // With one type the title is not set here and keeps whatever value it had before.
            if (hasMultipleEntryTypes()) {
                setTitle("Edit " + TextUtil.toPlainText(getEntryTypeTitle(entryType)));
            }
            radioButtons.get(entryType).setSelected(true);
            showSelectedPanel();
            getSelectedPanel().loadValue(configSection);
            onBeforeEdit(configSection);
            clearLastBounds();
            setVisible(true);
            // The panel's values are written back into the same section after setVisible returns,
            // unless the dialog was canceled.
            if (!isCanceled()) {
                getSelectedPanel().saveValue(configSection);
                onAfterEdit(configSection);
            }
        } finally {
            entryTypePanel.setVisible(hasMultipleEntryTypes());
        }
    }

    public BaseConfigProvider getConfigContext() {
        return configContext;
    }

    public ComponentFactory getComponentFactory() {
        return componentFactory;
    }

    /**
     * setupControls must come first, because the radio buttons it creates are read by
     * showSelectedPanel at the end of setupComponent.
     */
    protected final void initComponents() {
        setupControls();
        setupComponent();
        setupEventHandlers();
        setupAccelerators();
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        for (EntryType type : getEntryTypes()) {
            if (isEntryTypeVisible(type)) {
                // Only the first visible type sees an empty map, so only its button starts
                // selected. For types A (hidden), B and C, B is preselected.
                JRadioButton rb = new JRadioButton(getEntryTypeTitle(type), radioButtons.isEmpty());
                rb.addActionListener(e -> showSelectedPanel());
                // The key serves as the button name and, in createDetailPanel, as the card name.
                rb.setName(type.getKey());
                buttonGroup.add(rb);
                radioButtons.put(type, rb);
            }
        }
    }

    protected boolean isEntryTypeVisible(EntryType entryType) {
        return true;
    }

    protected String getEntryTypeTitle(EntryType entryType) {
        return entryType.toString();
    }

    /**
     * The default returns the file unchanged.
     */
    public File resolveFile(File file, ProjectFile baseConfig) {
        return file;
    }

    protected JRadioButton getRadioButton(EntryType entryType) {
        return radioButtons.get(entryType);
    }

    @Override
    protected void setupComponent() {
        super.setupComponent();
        showSelectedPanel();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow, fill]"));
        layoutPanels(mainPanel);
        return mainPanel;
    }

    protected JPanel createTitledPanel(String title, LayoutManager layout) {
        JPanel panel = GuiUtil.createTitledPanel(title);
        if (layout != null) {
            panel.setLayout(layout);
        }
        return panel;
    }

    @Override
    protected void doOk() {
        // OK closes the dialog only when the selected panel accepts its input. Otherwise the
        // dialog stays open.
        if (getSelectedPanel().isInputValid()) {
            super.doOk();
        }
    }

    protected void layoutPanels(JPanel mainPanel) {
        // The order of rows is type selector, extra sections, then the growing detail panel. With
        // hidemode 3, a hidden selector takes no space.
        mainPanel.add(entryTypePanel = createEntryTypePanel());
        entryTypePanel.setVisible(hasMultipleEntryTypes());
        addExtraSections(mainPanel);
        mainPanel.add(createDetailPanel(), "growy, pushy");
    }

    private JPanel createEntryTypePanel() {
        JPanel entryTypePanel = createTitledPanel("Entry Type",
                new MigLayout("insets 0, nogrid, hidemode 3", "push[]push"));
        for (EntryType type : getEntryTypes()) {
            if (isEntryTypeVisible(type)) {
                // getEntryTypeLabel returns null by default, so no constraint is added.
                entryTypePanel.add(radioButtons.get(type), getEntryTypeLabel(type));
            }
        }
        return entryTypePanel;
    }

    protected String getEntryTypeLabel(EntryType entryType) {
        return null;
    }

    private JPanel createDetailPanel() {
        // cardLayout is assigned here. showSelectedPanel cannot run before this.
        detailPanel = createTitledPanel("Detail", cardLayout = new CardLayout());

        for (EntryType type : getEntryTypes()) {
            if (isEntryTypeVisible(type)) {
                FormPanel panel;
                try {
                    // try constructor with base config provider before default constructor
                    Constructor con;
                    try {
                        // Any exception falls back to the declared no-argument constructor,
                        // whether the constructor is missing or it throws. If that also fails, the
                        // error is rethrown wrapped in a RuntimeException.
                        con = type.getPanelClass().getConstructor(BaseConfigProvider.class);
                        panel = (FormPanel) con.newInstance(configContext);
                    } catch (Exception e) {
                        con = type.getPanelClass().getDeclaredConstructor();
                        panel = (FormPanel) con.newInstance();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Each panel is initialised with this dialog before it is registered and added as
                // a card under its type key.
                panel.initPanel(this);
                panels.put(type, panel);
                detailPanel.add(panel, type.getKey());
            }
        }
        return detailPanel;
    }

    protected void addExtraSections(JPanel mainPanel) {
    }

    protected void onBeforeEdit(ConfigSection configSection) {
    }

    protected void onAfterEdit(ConfigSection configSection) {
    }

    /**
     * The ButtonGroup allows at most one selected button. If none is selected, for example when no
     * type is visible, an IllegalStateException is thrown.
     */
    protected EntryType getSelectedEntryType() {
        for (Map.Entry<EntryType, JRadioButton> entry : radioButtons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        throw new IllegalStateException();
    }

    protected void selectEntryType(EntryType entryType) {
        // Types are compared by identity. A type without a button is ignored.
        for (Map.Entry<EntryType, JRadioButton> entry : radioButtons.entrySet()) {
            if (entry.getKey() == entryType) {
                entry.getValue().setSelected(true);
                showSelectedPanel();
                return;
            }
        }
    }

    protected void setEntryTypeEnabled(EntryType entryType, boolean aFlag) {
        for (Map.Entry<EntryType, JRadioButton> entry : radioButtons.entrySet()) {
            if (entry.getKey() == entryType) {
                JRadioButton radioButton = entry.getValue();
                radioButton.setEnabled(aFlag);
                return;
            }
        }
    }

    private ConfigSection createConfig() {
        FormPanel panel = getSelectedPanel();
        // The panel creates a fresh section for the base config and fills it. onAfterEdit then
        // runs, as it does after an edit.
        ConfigSection configSection = panel.createConfig(configContext.getBaseConfig());
        panel.saveValue(configSection);
        onAfterEdit(configSection);
        return configSection;
    }

    private FormPanel getSelectedPanel() {
        EntryType entryType = getSelectedEntryType();
        return panels.get(entryType);
    }

    private boolean hasMultipleEntryTypes() {
        // This counts all types, hidden ones included.
        return getEntryTypes().size() > 1;
    }

    private EntryType findEntryTypeFor(ConfigSection configSection) {
        for (EntryType entryType : getEntryTypes()) {
            // The class must match exactly, so a subclass instance matches no type and the method
            // throws.
            if (entryType.getConfigClass() == configSection.getClass()) {
                return entryType;
            }
        }
        throw new RuntimeException("Unknown config class " + configSection.getClass().getName());
    }

    private void showSelectedPanel() {
        cardLayout.show(detailPanel, getSelectedEntryType().getKey());
    }
}
