/*
 * Backs an editor page for single-instance mode: an on/off checkbox, a scope of per user or
 * global, and a per-session checkbox, all kept in the ExecutableConfig. The scope radio group is
 * enabled by the checkbox, and the per-session option follows the per-user button. The two-valued
 * scope is stored as a single boolean global flag. The page is initialised from within the
 * constructor.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public abstract class SingleInstanceConfigPanel extends AbstractConfigPage {

    public static final String SINGLE_INSTANCE_LABEL = "Allow only a single running instance of the application";
    private static final String className = SingleInstanceConfigPanel.class.getName();

    private JCheckBox singleInstanceCheckBox;

    private EnumRadioGroup<SingleInstanceScope> scopeSelector;

    private JCheckBox perSessionCheckBox;

    public SingleInstanceConfigPanel(ConfigEditor editor) {
        super(editor, className);

        // Initialisation runs during construction, so the page is built as soon as the object
        // exists.
        initPage();
    }

    @NotNull
    protected abstract String getInstanceDescription();

    @Override
    protected String getTitle() {
        return "Configure single instance mode for the executable";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        ExecutableConfig executableConfig = getConfig().getExecutable();
        singleInstanceCheckBox.setSelected(executableConfig.isSingleInstance());
        scopeSelector.setSelected(executableConfig.isGlobalSingleInstance() ? SingleInstanceScope.GLOBAL : SingleInstanceScope.PER_USER);
        perSessionCheckBox.setSelected(executableConfig.isWindowsSessionSingleInstance());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        ExecutableConfig executableConfig = getConfig().getExecutable();
        executableConfig.setSingleInstance(singleInstanceCheckBox.isSelected());
        executableConfig.setGlobalSingleInstance(scopeSelector.isSelected(SingleInstanceScope.GLOBAL));
        executableConfig.setWindowsSessionSingleInstance(perSessionCheckBox.isSelected());
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        singleInstanceCheckBox = new JCheckBox(SINGLE_INSTANCE_LABEL);

        scopeSelector = new EnumRadioGroup<>(SingleInstanceScope.values());
        // The whole scope group is enabled only while single-instance mode is checked.
        scopeSelector.setEnabledBy(singleInstanceCheckBox);

        perSessionCheckBox = new JCheckBox(getPerSessionLabel());
        // Per-session applies only to per-user scope, so it is enabled together with that button.
        GuiUtil.enableWith(perSessionCheckBox, scopeSelector.getButton(SingleInstanceScope.PER_USER));

    }

    @NotNull
    protected String getPerSessionLabel() {
        return "Per session";
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(new MultilineLabel(
                "You can prevent the executable from being launched multiple times and send messages to the running instance if it " +
                        "is started again by the same user."), "growx, wrap para");


        HelpUtil.addCheckBoxWithHelp(singleInstanceCheckBox, "", panel,
                "If selected, the generated executable can only be started once. " +
                        "Subsequent user invocations will bring the application to the front." +
                        "<p>" +
                        getInstanceDescription());

        String indent = "gapleft " + LayoutGaps.getIndent();
        // The explanatory label is also disabled together with the single-instance checkbox.
        panel.add(GuiUtil.enableWith(new JLabel("The scope of the single instance check can be one of the following options:"), singleInstanceCheckBox), "growx, newline unrel, wrap unrel, " + indent);

        scopeSelector.addTo(panel, SingleInstanceScope.PER_USER, indent);

        // The per-session checkbox is indented by both gaps so that it lines up under the per-user
        // radio button's text.
        HelpUtil.addWithHelp(perSessionCheckBox, "gapleft" + (LayoutGaps.getCheckBoxIndent() + LayoutGaps.getIndent()), panel,
                "Windows can support multiple RDP sessions for the same user. By default, the single instance mode only covers the current session. To ensure that only a single instance is started across all sessions for a user, deselect this check box.");


        scopeSelector.addTo(panel, SingleInstanceScope.GLOBAL, indent);

        return panel;
    }

    /**
     * Each constant carries its display text, which toString returns.
     */
    public enum SingleInstanceScope {
        PER_USER("Single instance per-user"),
        GLOBAL("Single instance globally");

        private final String label;

        SingleInstanceScope(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
