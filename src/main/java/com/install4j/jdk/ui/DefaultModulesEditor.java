/*
 * Edits the module preset of a JreModules.DefaultModules section through one combo box that lists
 * every ModulePreset value. createConfig makes a new section for the project file. loadValue and
 * saveValue copy the preset between the section and the combo box, and clearValue resets it to
 * DEFAULT_SET.
 */
package com.install4j.jdk.ui;

import com.install4j.config.settings.JreModules;
import com.install4j.config.settings.ModulePreset;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.EntryTypeDialog;
import com.install4j.editor.model.FormPanel;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Form for a default module set entry: the JRE or the JDK set.
 */
public class DefaultModulesEditor extends FormPanel {
    private final JComboBox<ModulePreset> presetComboBox = new JComboBox<>(ModulePreset.values());

    @Override
    public void initPanel(@NotNull EntryTypeDialog dialog) {
        setLayout(new MigLayout("insets 0", "[][grow]"));
        add(new JLabel("Module set:"));
        add(presetComboBox);
    }

    @Override
    public void loadValue(@NotNull ConfigSection configSection) {
        // The section has to be a DefaultModules, or the cast throws ClassCastException.
        presetComboBox.setSelectedItem(((JreModules.DefaultModules)configSection).getPreset());
    }

    @Override
    public void saveValue(@NotNull ConfigSection configSection) {
        ((JreModules.DefaultModules)configSection).setPreset((ModulePreset)presetComboBox.getSelectedItem());
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile baseConfig) {
        return new JreModules.DefaultModules(baseConfig);
    }

    @Override
    public void clearValue() {
        presetComboBox.setSelectedItem(JreModules.DefaultModules.DEFAULT_SET);
    }

    @Override
    public boolean isInputValid() {
        // Every entry of the combo box is a preset, so there is nothing to check.
        return true;
    }
}
