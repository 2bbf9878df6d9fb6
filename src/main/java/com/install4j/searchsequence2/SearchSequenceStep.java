/*
 * A wizard step that edits the Java version range, the beta-JRE flag and the JRE search sequence
 * of the project's templates config. createComponents builds the two version fields, the checkbox
 * and the search sequence editor, and layoutComponents places them in a version panel and a
 * growing sequence panel. loadConfiguration binds the fields to the config's getters and setters
 * and registers the step for property changes. saveConfiguration writes the checkbox and entries
 * back, and validateInput checks the stored versions and the entry list. The step also acts as
 * enum selection and code-editor context for the editor, routing the chosen JdkMode into
 * getConfig().
 */
package com.install4j.searchsequence2;

import com.welneria.codeeditor.api.CodeEditorContext;
import com.welneria.codeeditor.api.CodeModel;
import com.welneria.codeeditor.api.EnumSelection;
import com.welneria.codeeditor.jdk.JdkMode;
import com.welneria.codeeditor.jdk.JdkSettingsProvider;
import com.welneria.internal.annotations.HtmlText;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.util.VersionUtil;
import com.install4j.config.ConfigPaths;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.editor.JdkConfig;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.gui.ProjectContext;
import com.install4j.searchsequence.JavaVersionTooltips;
import com.install4j.steps.WizardStep;
import com.install4j.jdk.ui.JreBundlesPanel;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.StringTokenizer;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SearchSequenceStep extends WizardStep implements EnumSelection,
        CodeEditorContext<JdkConfig>,
        PropertyChangeListener {
    public static final String SEARCH_SEQUENCE_TITLE = "Search Sequence";
    public static final String SEARCH_SEQUENCE_PANEL_NAME = "searchSequencePanel";
    @HtmlText
    private static final String VERSION_HINT = "<p>If empty, the major version of the JDK configured on the \"" + JreBundlesPanel.JRE_BUNDLES_TITLE_LOCALIZED + "\" step will be used.</p>";

    public static final String MINIMUM_VERSION_FIELD = "minimumVersionTextField";
    public static final String MAXIMUM_VERSION_FIELD = "maximumVersionTextField";

    private VersionTextField minimumVersionField;
    private VersionTextField maximumVersionField;
    private UndoableCheckBox allowBetaCheckBox;
    private SearchSequenceEditor searchSequencePanel;

    public SearchSequenceStep(ProjectContext context, boolean ide) {
        super(context, ide);
    }

    @Override
    public String getTitle() {
        return SEARCH_SEQUENCE_TITLE;
    }

    @Override
    public String getViewTitle() {
        return "Search Sequence Without Bundled JRE";
    }

    @Override
    public String getDescription() {
        return "For media files without a bundled JRE, you can define version requirements and a search sequence for the JRE that will be used to run the installers and the generated launchers.";
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the minimum version is mirrored. Other properties fired by the config or its
        // runtime settings are ignored.
        if (evt.getPropertyName().equals("javaMinVersion")) {
            final String newJavaMinVersion = (String)evt.getNewValue();
            // Skips the update when the field already shows the value, for example when the change
            // came from typing in this field through its binder.
            if (!minimumVersionField.getText().equals(newJavaMinVersion)) {
                // Deferred to the event queue. VersionTextField.setText suppresses its binder, so
                // this display update is not written back into the config.
                EventQueue.invokeLater(() -> minimumVersionField.setText(newJavaMinVersion));
            }
        }
    }

    @Override
    public CodeModel<JdkConfig> getCodeModel() {
        return ConfigPaths.getSearchSequenceModel();
    }

    @Override
    public JdkSettingsProvider<JdkConfig> getCodeEditor() {
        return getConfig();
    }

    public JdkMode getSearchSequence() {
        return getConfig().getJdkMode();
    }

    public void setSearchSequence(JdkMode e) {
        getConfig().setJdkMode(e);
    }

    @Override
    protected void loadConfiguration(boolean firstTimeInSession) {
        super.loadConfiguration(firstTimeInSession);

        final Install4JApplicationConfig config = getFrame().getProject().getTemplates();
        config.addPropertyChangeListener(this);
        config.getRuntimeSettings().addPropertyChangeListener(this);
        // From here on, edits in the fields reach the config through the bound setters, which is
        // why saveConfiguration does not copy the version texts.
        minimumVersionField.bind(config::getJavaMinVersion, config::setJavaMinVersion);
        maximumVersionField.bind(config::getJavaMaxVersion, config::setJavaMaxVersion);
        allowBetaCheckBox.bind(config::isAllowBetaVm, config::setAllowBetaVm);
        searchSequencePanel.setElements(config.getRuntimeSettings().getEntries());
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();

        final Install4JApplicationConfig config = getFrame().getProject().getTemplates();
        // Only the checkbox state is copied here. The version fields already wrote their values
        // through their binders.
        config.setAllowBetaVm(allowBetaCheckBox.isSelected());
        searchSequencePanel.fillListWithElements(config.getRuntimeSettings().getEntries());
    }

    @Override
    public boolean validateInput() {
        final Install4JApplicationConfig applicationConfig = getFrame().getProject().getTemplates();
        // Validation reads the values stored in the config, not the field texts, so it depends on
        // the binders having pushed each edit.
        final String minimumVersion = applicationConfig.getJavaMinVersion(false);
        if (!isValidVersion(minimumVersion)) {
            lateInit();
            showError("Please enter a valid minimum Java version.", minimumVersionField);
            return false;
        }
        final String maximumVersion = applicationConfig.getJavaMaxVersion(false);
        if (!isValidVersion(maximumVersion)) {
            lateInit();
            showError("Please enter a valid maximum Java version.", maximumVersionField);
            return false;
        }
        // The range check is skipped when either bound is a variable reference. For example, min
        // "${x}" with max "17" passes, because the variable has no value to compare here.
        if (!minimumVersion.startsWith("${") && !maximumVersion.startsWith("${")) {
            if (!VersionUtil.isValidRange(minimumVersion, maximumVersion)) {
                lateInit();
                showError("The minimum version must be lower than the maximum version.", minimumVersionField);
                return false;
            }
        }

        // An empty search sequence fails. The error names no field, so focus goes to the editor's
        // add button instead.
        if (applicationConfig.getRuntimeSettings().getEntries().isEmpty()) {
            lateInit();
            showError("Please add at least one search sequence entry.", null);
            searchSequencePanel.focusAddButton();
            return false;
        }

        return super.validateInput();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        final ProjectContext frame = getFrame();
        minimumVersionField = new VersionTextField(this, frame);
        minimumVersionField.setName(MINIMUM_VERSION_FIELD);
        maximumVersionField = new VersionTextField(this, frame);
        maximumVersionField.setName(MAXIMUM_VERSION_FIELD);
        allowBetaCheckBox = new UndoableCheckBox("Allow JREs with a beta version number", this, frame);
        searchSequencePanel = new SearchSequenceEditor(this, this, frame, frame, frame);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        addTitle();
        add(createVersionPanel());
        add(createSearchSequencePanel(), "grow, pushy");
    }

    private JPanel createVersionPanel() {
        final JPanel panel = GuiUtil.createTitledPanel("Java Version",
                "These Java version requirements for the JRE apply to the generated installer as well as the generated launchers." +
                "<p>You can override the minimum and maximum Java versions in the \"" +
                "Java invocation->Override Java Version" + "\" step of the <a href=\"install4j.concepts.launchers\">launcher wizard</a>.</p>");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        addTextField("Minimum version", null, minimumVersionField,
                panel, false, false,
                JavaVersionTooltips.MIN_VERSION_TOOLTIP + VERSION_HINT);
        addTextField("Maximum version", null, maximumVersionField,
                panel, false, false,
                JavaVersionTooltips.MAX_VERSION_TOOLTIP + VERSION_HINT);

        // Spans both columns on a new row with an unrelated gap, putting the checkbox below the
        // two labelled fields.
        HelpUtil.addWithInlineHelp(allowBetaCheckBox, "spanx, newline unrel", panel,
                JavaVersionTooltips.BETA_VERSIONS_TOOLTIP);
        return panel;
    }

    private JPanel createSearchSequencePanel() {
        final JPanel panel = GuiUtil.createTitledPanel(
                "JRE Search Sequence",
                "The JRE search sequence determines how your installer and launchers find a suitable JRE. The default setting will be suitable for most cases." +
                "<p>Note that if you statically bundle a JRE in the media file wizard, that JRE will always be preferred.</p>");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(searchSequencePanel, "grow, pushy");
        panel.setName(SEARCH_SEQUENCE_PANEL_NAME);
        return panel;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // The editor fires "configModified" on changes to its entries. This marks the whole
        // project as modified.
        searchSequencePanel.addPropertyChangeListener("configModified", evt -> getFrame().setModified(true));
    }

    // A complete variable reference is accepted as is, otherwise every part separated by '.' or '_' must be numeric
    private boolean isValidVersion(String version) {
        // The reference must cover the whole string. For example, "${a}.1" fails because it does
        // not end with "}" and its token "${a}" is not numeric.
        if (version.startsWith("${") && version.endsWith("}")) {
            return true;
        }
        // An empty string yields no tokens and is valid, matching VERSION_HINT's fallback.
        // "11.0_2" gives 11, 0 and 2 and passes, while "1.8-ea" fails on "8-ea".
        StringTokenizer toks = new StringTokenizer(version, "._");
        while (toks.hasMoreTokens()) {
            String tok = toks.nextToken();
            try {
                //noinspection ResultOfMethodCallIgnored
                Integer.parseInt(tok);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setSelectedEnum(Enum e) {
        // The cast throws ClassCastException for any enum other than JdkMode.
        setSearchSequence((JdkMode)e);
    }

    @Override
    public Enum getSelectedEnum() {
        return getSearchSequence();
    }
}
