/*
 * Swing panel that edits a look-and-feel config. Radio buttons pick the cross-platform, native or
 * custom type. The cross-platform type carries a dark-mode strategy, light and dark theme pickers
 * with custom theme fields, and a UI scaling field; the custom type carries a handler class field.
 * Construction builds, lays out and wires the widgets, and bindSettings must then be called to
 * attach them to the config the supplier currently returns. updateEnabledState is the one place
 * that derives which theme controls are usable, and every selector change or setEnabled call
 * re-runs it.
 */
package com.install4j.laf.theme;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.api.laf.LookAndFeelHandler;
import com.install4j.gui.ProjectContext;
import com.install4j.config.LookAndFeelConfig;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableEnumComboBox;
import com.install4j.editor.binding.UndoableEnumRadioGroup;
import com.install4j.editor.binding.UndoableTextField;
import com.install4j.steps.WizardStep;
import com.install4j.runtime.installer.config.laf.DarkModeStrategy;
import com.install4j.runtime.installer.config.laf.FlatLafDarkTheme;
import com.install4j.runtime.installer.config.laf.FlatLafLightTheme;
import com.install4j.runtime.installer.config.laf.LookAndFeelType;

import java.awt.event.ActionListener;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

public class LookAndFeelPanel extends JPanel {
    public static final String DARK_MODE_STRATEGY_COMBO_NAME = "darkModeStrategyComboBox";
    public static final String LIGHT_THEME_COMBO_NAME = "lightThemeComboBox";
    public static final String DARK_THEME_COMBO_NAME = "darkThemeComboBox";
    public static final String LIGHT_THEME_FIELD_NAME = "lightThemeTextField";
    public static final String DARK_THEME_FIELD_NAME = "darkThemeTextField";
    public static final String THEME_SEARCH_URL = "https://plugins.jetbrains.com/search?tags=Theme";

    private UndoableEnumRadioGroup<LookAndFeelType> lafTypeSelector;
    private UndoableEnumComboBox<DarkModeStrategy> darkModeSelector;
    private UndoableEnumComboBox<FlatLafLightTheme> lightThemeSelector;
    private ThemeField lightThemeField;
    private UndoableEnumComboBox<FlatLafDarkTheme> darkThemeSelector;
    private ThemeField darkThemeField;
    private UndoableTextField uiScalingSpinner;
    private LookAndFeelHandlerField lafHandlerField;
    private ProjectContext context;
    /**
     * The supplier is read again on each use rather than cached, so the custom theme and handler
     * fields follow a replaced config object.
     */
    private Supplier<LookAndFeelConfig> settingsSupplier;
    @Nullable
    private ViewSelectorItem parent;

    public LookAndFeelPanel(ProjectContext context, Supplier<LookAndFeelConfig> settingsSupplier, @Nullable ViewSelectorItem parent) {
        this.context = context;
        this.settingsSupplier = settingsSupplier;
        this.parent = parent;
        // Order matters: layoutComponents ends with updateEnabledState, which uses the widgets
        // that initComponents creates, and listeners are added last.
        initComponents();
        layoutComponents();
        registerListeners();
    }

    private void initComponents() {
        lafTypeSelector = new UndoableEnumRadioGroup<>(LookAndFeelType.values(), parent, context);
        lafTypeSelector.setConstraints("split 2");
        // The cross-platform button drives the enabled state of the dark-mode selector and the
        // scaling field below.
        JRadioButton baseButton = lafTypeSelector.getButton(LookAndFeelType.CROSS_PLATFORM);
        darkModeSelector = new UndoableEnumComboBox<>(DarkModeStrategy.values(), parent, context);
        // bindEnabled returns the component that is later laid out, so the field is reassigned to
        // that result.
        darkModeSelector = GuiUtil.bindEnabled(darkModeSelector, baseButton);
        darkModeSelector.setName(DARK_MODE_STRATEGY_COMBO_NAME);
        lightThemeSelector = new UndoableEnumComboBox<>(FlatLafLightTheme.values(), parent, context);
        lightThemeSelector.setName(LIGHT_THEME_COMBO_NAME);
        lightThemeField = new LightThemeField(context, parent, LIGHT_THEME_FIELD_NAME, settingsSupplier);
        darkThemeSelector = new UndoableEnumComboBox<>(FlatLafDarkTheme.values(), parent, context);
        darkThemeSelector.setName(DARK_THEME_COMBO_NAME);
        darkThemeField = new DarkThemeField(context, parent, DARK_THEME_FIELD_NAME, settingsSupplier);
        uiScalingSpinner = new UndoableTextField(30, parent, context);
        uiScalingSpinner = GuiUtil.bindEnabled(uiScalingSpinner, baseButton);
        lafHandlerField = new LookAndFeelHandlerField(context, parent, settingsSupplier);
    }

    private LookAndFeelConfig currentSettings() {
        return settingsSupplier.get();
    }

    private void layoutComponents() {
        // Two columns with wrap: each label takes the first column and its control the growing
        // second, so adds must come in label/control pairs or use spanx.
        setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        lafTypeSelector.addTo(this, LookAndFeelType.CROSS_PLATFORM, "spanx");
        String gapLeftConstraint = "gapleft " + LayoutGaps.gapValue();
        add(GuiUtil.bindEnabled(new JLabel(UndoableBindings.withColon("Dark or light mode", darkModeSelector)), darkModeSelector), gapLeftConstraint);
        add(darkModeSelector);
        addThemeRow(UndoableBindings.withColon("Light theme", lightThemeSelector), lightThemeSelector, lightThemeField);
        addThemeRow(UndoableBindings.withColon("Dark theme", darkThemeSelector), darkThemeSelector, darkThemeField);
        add(GuiUtil.bindEnabled(new JLabel(UndoableBindings.withColon("UI scaling", uiScalingSpinner)), uiScalingSpinner), gapLeftConstraint);
        Box box = Box.createHorizontalBox();
        box.add(uiScalingSpinner);
        box.add(GuiUtil.bindEnabled(new JLabel(" %"), uiScalingSpinner));
        HelpUtil.addWithHelp(box, "split 2", this, "This setting will scale fonts and sizes of all widgets by the specified percentage." +
                "<p>On some platforms, file choosers and alerts are implemented by system dialogs. In that case," +
                "those dialogs are not scalable.</p>");
        // newline para starts the native and custom options on new rows with a paragraph gap after
        // the cross-platform block.
        lafTypeSelector.addTo(this, LookAndFeelType.NATIVE, "spanx, newline para");
        lafTypeSelector.addTo(this, LookAndFeelType.CUSTOM, "spanx, newline para");

        // The label is bound to the handler panel before that panel is itself bound to the custom
        // radio button, so the label follows the panel's state.
        JPanel panel = lafHandlerField.getComponent();
        add(GuiUtil.bindEnabled(new JLabel(UndoableBindings.withColon("Look and Feel handler class",
                lafHandlerField.getLabelComponent())), panel), gapLeftConstraint);

        panel = GuiUtil.bindEnabled(panel, lafTypeSelector.getButton(LookAndFeelType.CUSTOM));

        HelpUtil.addWithHelp(panel, "growx",
                this,
                "Use a custom look and feel provider developed with the install4j API. Classes implementing <tt>" +
                        LookAndFeelHandler.class.getName() + " </tt> that have been added in the \"Custom Code\" step are shown in the chooser dialog.");
        // Run once here so the initial enabled state matches the radio and combo selections before
        // any listener fires.
        updateEnabledState();
    }

    /**
     * sgx theme puts both theme labels in one size group so they share a width. split 3 lets the
     * selector, the custom field panel and its help share the second cell, and the field panel is
     * enabled only together with its selector.
     */
    private void addThemeRow(String label, JComponent themeSelector, ThemeField themeField) {
        add(GuiUtil.bindEnabled(new JLabel(label), themeSelector), "sgx theme, gapleft " + LayoutGaps.gapValue());
        add(themeSelector, "split 3");
        JPanel panel = themeField.getComponent();
        panel = GuiUtil.bindEnabled(panel, themeSelector);
        HelpUtil.addWithHelp(panel, "growx|", this, "Enter a resource path to the <tt>.json</tt> file of an IntelliJ theme in the custom code configuration or select it with the chooser button." +
                "<p>You can download an IntelliJ theme from <a href=\"" + THEME_SEARCH_URL + "\">" + THEME_SEARCH_URL + "</a> and add the JAR file on the " +
                "\"Custom Code\" step or design your own theme." +
                "If the downloaded theme is a ZIP package, you have to extract it and add the contained JAR files.</p>");
    }

    private void registerListeners() {
        // One listener for all four sources; each selection change recomputes every dependent
        // control.
        ActionListener listener = e -> updateEnabledState();
        darkModeSelector.addActionListener(listener);
        darkThemeSelector.addActionListener(listener);
        lightThemeSelector.addActionListener(listener);
        lafTypeSelector.addActionListener(listener);
    }

    private void updateEnabledState() {
        DarkModeStrategy darkModeStrategy = darkModeSelector.getSelectedValue();
        // Theme selectors are usable only when the panel is enabled and the cross-platform type is
        // selected, and the strategy can then exclude one: ALWAYS_DARK disables the light selector
        // and keeps the dark one, ALWAYS_LIGHT does the reverse, and any other value keeps both.
        boolean flatLaf = isEnabled() && lafTypeSelector.isSelected(LookAndFeelType.CROSS_PLATFORM);
        lightThemeSelector.setEnabled(flatLaf && darkModeStrategy != DarkModeStrategy.ALWAYS_DARK);
        darkThemeSelector.setEnabled(flatLaf && darkModeStrategy != DarkModeStrategy.ALWAYS_LIGHT);
        // The custom text fields switch on from the selected enum value alone, since their panels
        // are already bound to the selectors' enabled state.
        lightThemeField.setCustomSelected(lightThemeSelector.getSelectedValue().isCustom());
        darkThemeField.setCustomSelected(darkThemeSelector.getSelectedValue().isCustom());
    }

    public void bindSettings() {
        // The config is fetched once and its getters and setters are bound as method references,
        // so these bindings stay on that object; call this again after the supplier starts
        // returning a different config. Each custom field reloads right after its selector is
        // bound.
        LookAndFeelConfig currentSettings = currentSettings();
        lafTypeSelector.bind(currentSettings::getLookAndFeelType, currentSettings::setLookAndFeelType);
        darkModeSelector.bind(currentSettings::getDarkModeStrategy, currentSettings::setDarkModeStrategy);
        lightThemeSelector.bind(currentSettings::getLightTheme, currentSettings::setLightTheme);
        lightThemeField.reload();
        darkThemeSelector.bind(currentSettings::getDarkTheme, currentSettings::setDarkTheme);
        darkThemeField.reload();
        uiScalingSpinner.bind(currentSettings::getUiScalingPercentage, currentSettings::setUiScalingPercentage);
        lafHandlerField.reload();
    }

    public boolean validateInput(WizardStep validationContext) {
        // Short-circuit order: light theme field, dark theme field, handler field, then scaling;
        // the first failure stops the chain and later checks are not run.
        return lightThemeField.validate(validationContext) && darkThemeField.validate(validationContext) && lafHandlerField.validate(validationContext) &&
                validateUiScaling(validationContext);
    }

    private boolean validateUiScaling(WizardStep validationContext) {
        // Only blank text, whitespace included, is rejected here, and the error is attached to the
        // scaling field.
        if (uiScalingSpinner.getText().isBlank()) {
            validationContext.showError("The UI scaling percentage must not be blank", uiScalingSpinner);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The radio buttons are set separately, and updateEnabledState re-runs because it reads
        // isEnabled.
        super.setEnabled(enabled);
        lafTypeSelector.setButtonsEnabled(enabled);
        updateEnabledState();
    }
}
