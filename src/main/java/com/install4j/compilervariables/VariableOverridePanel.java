/*
 * Edit panel for one compiler variable. It holds a base value, a separator conversion choice, and,
 * for each media platform type, an override checkbox with its own value field. initComponents
 * creates the controls and keeps the per-platform ones in EnumMaps. addComponents lays them out in
 * the row order given by getRowConstraints, and bindValues connects each control to getters and
 * setters of the current PlatformVariable. Every control reports edits through markChanged.
 */
package com.install4j.compilervariables;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.config.variable.SeparatorConversion;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.UndoableComboBox;
import com.install4j.gui.views.components.configtree.ConfigController;
import com.install4j.gui.views.components.variablechooser.common.VariableEditPanel;
import com.install4j.runtime.installer.MediaPlatformType;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class VariableOverridePanel extends VariableEditPanel<PlatformVariable, CompilerVariablesTree> {
    /**
     * Per-platform controls are named with these prefixes followed by the platform's XML value.
     */
    public static final String OVERRIDE_CHECKBOX_NAME = "overrideCheckbox";
    public static final String VALUE_FIELD_NAME = "valueTextField";
    public static final String SEPARATOR_DROPDOWN_NAME = "separatorConversionDropDown";

    private BoundTextField valueField;

    private UndoableComboBox<SeparatorConversion> separatorDropDown;

    /**
     * initComponents fills both maps with one entry for each MediaPlatformType, so addComponents
     * and bindValues find an entry for every type.
     */
    private Map<MediaPlatformType, UndoableCheckBox> overrideCheckboxes;
    private Map<MediaPlatformType, BoundTextField> valueFields;

    public VariableOverridePanel(CompilerVariablesPage page) {
        super(page);
    }

    /**
     * The cast holds only when the page's controller is a CompilerVariablesManager, which is the
     * controller CompilerVariablesFrame creates.
     */
    public CompilerVariablesManager getModel() {
        return (CompilerVariablesManager) super.getController();
    }

    @Override
    protected String getDescriptionText() {
        return "Compiler variables are replaced at build-time and cannot be changed at run-time.";
    }

    @Override
    protected String getAdditionalInfoText() {
        return "You can override variable values for each media set and override variable values from the install4j ant task.";
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        valueField = createValueField(VALUE_FIELD_NAME);

        // Offers every SeparatorConversion value, in enum order.
        separatorDropDown = new UndoableComboBox<>(SeparatorConversion.values(), this::markChanged, getFrameContext());
        separatorDropDown.setName(SEPARATOR_DROPDOWN_NAME);

        overrideCheckboxes = new EnumMap<>(MediaPlatformType.class);
        valueFields = new EnumMap<>(MediaPlatformType.class);

        for (MediaPlatformType mediaType : MediaPlatformType.values()) {
            // The checkbox label is the platform type's toString.
            UndoableCheckBox checkbox = new UndoableCheckBox(mediaType.toString(), this::markChanged, getFrameContext());
            checkbox.setName(OVERRIDE_CHECKBOX_NAME + mediaType.getXMLValue());
            UndoableBindings.setSubject("Override variable value on " + mediaType, checkbox);
            overrideCheckboxes.put(mediaType, checkbox);

            BoundTextField inputField = createValueField(VALUE_FIELD_NAME + mediaType.getXMLValue());
            UndoableBindings.setSubject("Variable value on " + mediaType, inputField);

            valueFields.put(mediaType, inputField);
        }
    }

    private BoundTextField createValueField(String name) {
        // Shared factory for the base field and the per-platform fields. Each field marks the
        // panel as changed and sets the client properties for inserting file and directory paths.
        BoundTextField valueField = new BoundTextField(this::markChanged, getFrameContext());
        valueField.putClientProperty("showInsertFilePath", true);
        valueField.putClientProperty("showInsertDirectoryPath", true);
        valueField.setName(name);
        return valueField;
    }

    /**
     * Rows are the value row and the separator row, a paragraph gap, the titled platform panel,
     * one row per platform type, then a paragraph gap and the security panel. For example, with
     * three platform types the middle part is [][][]. Any row added in addComponents needs a
     * matching entry here.
     */
    @Override
    protected String getRowConstraints() {
        // @formatter:off
        return "[][]para" +
                "[]unrel" +
                "[]".repeat(MediaPlatformType.values().length) +
                "para[]";
        // @formatter:on
    }

    @Override
    protected void addComponents() {
        add(new JLabel(UndoableBindings.withColon("Variable value", valueField)));
        add(createValuePanel(valueField), "growx");

        add(new JLabel(UndoableBindings.withColon("Separators", separatorDropDown)));
        HelpUtil.addWithHelp(separatorDropDown, this, SeparatorConversion.DESCRIPTION);
        add(GuiUtil.createTitledPanel("Platform-Specific Values",
                "You can override the compiler variable value based on the platform of the media type.<p>The common base value can be referenced with the syntax <tt>${compiler:variableName}</tt> and does not lead to a recursive replacement error when used in a compiler variable value override.</p>" +
                        "<p>In addition, media file-specific overrides are available in the media file wizard or on the \"Media Overrides\" tab</p>"), "spanx, growx");

        // Follows MediaPlatformType order, one row per platform: the checkbox goes in the first
        // column and its value panel grows in the second.
        for (MediaPlatformType mediaType : MediaPlatformType.values()) {
            UndoableCheckBox checkbox = overrideCheckboxes.get(mediaType);
            add(checkbox);
            // GuiUtil.linkEnabled receives the value panel together with the same platform's
            // checkbox.
            add(GuiUtil.linkEnabled(createValuePanel(valueFields.get(mediaType)), checkbox), "growx");
        }
        // The final row, matching the closing para[] of getRowConstraints.
        add(GuiUtil.createTitledPanel("Security"), "spanx, growx");
    }

    private JPanel createValuePanel(BoundTextField valueField) {
        // Each field gets its own CompilerVariableTextField, so insertion offers only compiler
        // variables plus the file and directory path actions.
        return FileChooserUtil.createChooserPanel(valueField, new CompilerVariableTextField(valueField, this::getFrameContext));
    }

    @Override
    public void bindValues() {
        // Base bindings come first. This method reads the fields, so initComponents must already
        // have run.
        super.bindValues();

        PlatformVariable variable = getVariable();

        // The method references capture the variable read above, so the controls stay bound to it
        // until bindValues runs again.
        valueField.bind(variable::getValue, variable::setValue);
        separatorDropDown.bind(variable::getSeparatorConversion, variable::setSeparatorConversion);
        for (MediaPlatformType mediaType : MediaPlatformType.values()) {
            // Each lambda captures its own loop's mediaType, so every checkbox and field reads and
            // writes only its own platform's override flag and value.
            overrideCheckboxes.get(mediaType).bind(
                    () -> variable.isOverridden(mediaType),
                    enabled -> variable.setOverridden(mediaType, enabled)
            );
            valueFields.get(mediaType).bind(
                    () -> variable.getPlatformValue(mediaType),
                    value -> variable.setPlatformValue(mediaType, value)
            );
        }
    }

    @Override
    @NotNull
    protected String getSensitiveText() {
        return "Sensitive information, do not write to the runtime config file";
    }

    @Override
    public ConfigController getController() {
        // Returns the same controller as getModel, typed as ConfigController.
        return getModel();
    }
}
