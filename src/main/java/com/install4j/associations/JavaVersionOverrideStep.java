/*
 * A launcher wizard page that lets one launcher override the project's minimum and maximum Java
 * versions. Each bound has a check box and a version field linked to it. loadSettings and
 * saveSettings copy both pairs between the controls and the launcher config when one exists, and
 * validatePage requires a value only for a bound whose box is checked.
 */
package com.install4j.associations;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.variables.PathTextField;
import com.install4j.config.launcher.Launcher2;
import com.install4j.ide.steps.launchers.LauncherWizard;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JavaVersionOverrideStep extends AbstractConfigPage {
    private final static String pageName = JavaVersionOverrideStep.class.getName();

    private JCheckBox overrideMinCheck;
    private PathTextField minVersionField;
    private JCheckBox overrideMaxCheck;
    private PathTextField maxVersionField;

    public JavaVersionOverrideStep(ConfigEditor editor) {
        super(editor, pageName);
        initPage();
    }

    @Override
    protected String getTitle() {
        return "Override project settings for Java version";
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        // A null config leaves the controls as they are, and saveSettings writes nothing.
        final Launcher2 config = getLauncherConfig();
        if (config != null) {
            overrideMinCheck.setSelected(config.isUseJavaMinVersionOverride());
            minVersionField.setText(config.getJavaMinVersionOverride(false));
            overrideMaxCheck.setSelected(config.isUseJavaMaxVersionOverride());
            maxVersionField.setText(config.getJavaMaxVersionOverride(false));
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        final Launcher2 config = getLauncherConfig();
        if (config != null) {
            config.setUseJavaMinVersionOverride(overrideMinCheck.isSelected());
            // Version text is stored trimmed, so surrounding spaces never reach the config.
            config.setJavaMinVersionOverride(minVersionField.getText().trim());
            config.setUseJavaMaxVersionOverride(overrideMaxCheck.isSelected());
            config.setJavaMaxVersionOverride(maxVersionField.getText().trim());
        }
    }

    @Override
    public boolean validatePage() {
        // Checks run min first. If min is checked and its field is empty, the min message is shown
        // and the max check is short-circuited. With both boxes unchecked, the page is valid
        // whatever the fields hold.
        return (!overrideMinCheck.isSelected() || checkNotEmpty("javaVersionOverride", minVersionField, "Please enter the Java minimum version"))
                && (!overrideMaxCheck.isSelected() || checkNotEmpty("javaVersionOverride", maxVersionField, "Please enter the Java maximum version"));
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        overrideMinCheck = new JCheckBox("Override Java minimum version:");
        minVersionField = new PathTextField();
        overrideMaxCheck = new JCheckBox("Override Java maximum version:");
        maxVersionField = new PathTextField();
    }

    @Override
    protected JPanel createContentPanel() {
        // Two columns with wrap, so each addOverrideRow call fills one row: check box on the left,
        // field on the right. The para gap separates the explanatory label from the rows.
        final JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]para[][]"));

        panel.add(new MultilineLabel("Java version options are defined on the project level in the \"General Settings\" " +
                "Java version step.<p>In the special case that the generated launcher is intended to work with a different Java version than the installer, " +
                "you can override the version constrains here.</p>"), "spanx, growx");

        addOverrideRow(panel, overrideMinCheck, minVersionField);
        addOverrideRow(panel, overrideMaxCheck, maxVersionField);

        return panel;
    }

    /**
     * The field is linked to its check box with GuiUtil.linkEnabled, and the returned component is
     * wrapped by the editor's createComponent before it is added.
     */
    private void addOverrideRow(JPanel p, JCheckBox checkBox, PathTextField field) {
        p.add(checkBox);
        p.add(getEditor().createComponent(GuiUtil.linkEnabled(field, checkBox)));
    }

    /**
     * Owner cast matches the LauncherWizard that supplies the launcher config for load and save.
     */
    private Launcher2 getLauncherConfig() {
        return ((LauncherWizard) getOwner()).getLauncherConfig();
    }
}
