/*
 * Edits two Windows manifest settings of the executable: the execution level and DPI awareness.
 * Each setting gets a radio group with one button per constant of its enum. createComponents
 * builds both groups and createContentPanel places them under an explanatory label. loadSettings
 * copies the values from the executable configuration into the groups, and saveSettings writes the
 * selections back. The groups are assigned only in createComponents but read by loading, saving
 * and layout, so that method must have run first.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.dsl.annotations.DpiAwareness;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutionLevel;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ManifestPage extends AbstractConfigPage {
    private static final String PAGE_NAME = ManifestPage.class.getName();

    /**
     * Holds one radio button per ExecutionLevel constant; between load and save, its selection
     * stands for the executable config's execution level.
     */
    private EnumRadioGroup<ExecutionLevel> executionLevelChooser;
    private EnumRadioGroup<DpiAwareness> dpiAwarenessChooser;

    public ManifestPage(ConfigEditor editor) {
        super(editor, PAGE_NAME);
        initPage();
    }

    @Override
    protected String getTitle() {
        return "Configure options for the executable manifest";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        ExecutableConfig executableConfig = getConfig().getExecutable();
        // Both values are read from and written to the same ExecutableConfig object, so a load
        // followed by a save with no user change writes back what was read.
        executionLevelChooser.setSelectedValue(executableConfig.getExecutionLevel());
        dpiAwarenessChooser.setSelectedValue(executableConfig.getDpiAware());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        ExecutableConfig executableConfig = getConfig().getExecutable();
        executableConfig.setExecutionLevel(executionLevelChooser.getSelectedValue());
        executableConfig.setDpiAware(dpiAwarenessChooser.getSelectedValue());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        executionLevelChooser = new EnumRadioGroup<>(ExecutionLevel.values());
        dpiAwarenessChooser = new EnumRadioGroup<>(DpiAwareness.values());
    }

    @Override
    protected JPanel createContentPanel() {
        // One growing column plus wrap puts each added component on its own row, and the label
        // ends with a paragraph gap before the first titled panel.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(new MultilineLabel("The manifest of a Windows executable is a static resource entry that can enable or disable certain features provided by the operating system."), "growx, wrap para");
        panel.add(createExecutionLevelPanel(), "grow");
        panel.add(createDpiPanel(), "growx");
        return panel;
    }

    private JPanel createExecutionLevelPanel() {
        // The help text embeds ExecutionLevel.AS_INVOKER by string concatenation, so it shows
        // whatever that constant's toString returns.
        JPanel panel = GuiUtil.createTitledHelpPanel("Execution Level",
                "With the execution level, you can tell Windows what kind of rights are required for running the executable." +
                        "<p>If unsure, choose \"" + ExecutionLevel.AS_INVOKER + "\", this is the default mode for all executables.</p>");
        // Replaces the titled panel's layout so the buttons that addTo adds stack one per row in a
        // single growing column.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        executionLevelChooser.addTo(panel);
        return panel;
    }

    private JPanel createDpiPanel() {
        JPanel panel = GuiUtil.createTitledHelpPanel("DPI Awareness",
                "For a launcher that is not high-DPI aware, the pixels in its GUI will be scaled up. " +
                        "This will generally look blurry, unless the scaling is set to a multiple of 100%." +
                        "<p>If your application can deal with an arbitrary DPI scaling, you can enable the necessary manifest entry below.</p>" +
                        "<p>If your launcher does not display a GUI, this setting is not relevant.</p>");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        dpiAwarenessChooser.addTo(panel);
        return panel;
    }

}
