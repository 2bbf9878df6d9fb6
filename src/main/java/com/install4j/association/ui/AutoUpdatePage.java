/*
 * Edits the auto-update settings of an MSIX media set: an App Installer URL, an update-check
 * interval in hours, and four behaviour flags. createComponents builds the widgets and createPanel
 * lays them out in two titled groups. loadSettings copies values from the frame's media set into
 * the widgets, and saveSettings copies them back. A document listener on the URL field re-runs
 * updateFieldStates on every edit, so the interval and flag controls are enabled only while the
 * trimmed URL is non-empty. writeSummary reports the same six values from the configuration it is
 * given, not from the widgets.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;

import java.io.PrintWriter;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class AutoUpdatePage extends OptionsPage {
    public static final String TITLE = "Auto-update";

    /**
     * The page id is the fully qualified class name, passed to the superclass constructor.
     */
    private static final String PAGE_ID = AutoUpdatePage.class.getName();

    private JTextField appInstallerUrlField;

    private JLabel hoursLabel;
    private JSpinner hoursSpinner;
    private JCheckBox promptCheckBox;
    private JCheckBox blockLaunchCheckBox;
    private JCheckBox backgroundCheckBox;
    private JCheckBox downgradeCheckBox;

    public AutoUpdatePage(InstallerFrame ifw) {
        super(ifw, PAGE_ID);
        init();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Configure auto-update";
    }

    @Override
    public boolean isPageValid() {
        String raw = appInstallerUrlField.getText().trim();
        // An empty or whitespace-only URL passes without any URL check. Only a non-empty trimmed
        // value goes through validateUrlField, so "   " is valid but " x " is checked.
        return raw.isEmpty() || validateUrlField(appInstallerUrlField);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        appInstallerUrlField = new VariableTextField();
        // All three document events go to updateFieldStates, so inserting, deleting or changing
        // attributes all re-evaluate whether the dependent controls are enabled.
        appInstallerUrlField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { updateFieldStates(); }
            @Override
            public void removeUpdate(DocumentEvent e) { updateFieldStates(); }
            @Override
            public void changedUpdate(DocumentEvent e) { updateFieldStates(); }
        });

        hoursLabel = new JLabel("Hours between update checks:");
        // Starts at 24 and accepts 0 to 255 in steps of 1. The model is built from int arguments,
        // so getValue returns an Integer, which the cast in saveSettings relies on.
        hoursSpinner = new JSpinner(new SpinnerNumberModel(24, 0, 255, 1));

        promptCheckBox = new JCheckBox("Prompt the user before installing an update");
        blockLaunchCheckBox = new JCheckBox("Block app launch until a pending update is applied");
        backgroundCheckBox = new JCheckBox("Check for updates in the background even when the app is not running");
        downgradeCheckBox = new JCheckBox("Allow downgrades / overwrite a newer installed version");
    }

    @Override
    protected JPanel createPanel() {
        // A single growing, filling column. "wrap" puts each added component on its own row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));

        panel.add(new MultilineLabel("When the App Installer URL is set, install4j writes an <tt>.appinstaller</tt> XML " +
                "next to the <tt>.msix</tt>. Users who install via the <tt>.appinstaller</tt> URL get auto-updates from Windows. " +
                "Both files must be served from the same directory."), "growx, wrap para");

        panel.add(createFeedPanel(), "growx");
        panel.add(createBehaviourPanel(), "growx");

        return panel;
    }

    private JPanel createFeedPanel() {
        // Labels go in the first column and growing editors in the second.
        JPanel panel = createTitledPanel("App installer feed", new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new JLabel("App Installer URL:"));
        HelpUtil.addWithHelp(wrapField(appInstallerUrlField), "growx", panel,
                "Public URL where the <tt>.appinstaller</tt> will be hosted, e.g. <tt>https://example.com/dist/myapp.appinstaller</tt>. " +
                "install4j writes the <tt>.appinstaller</tt> file to the media output directory, taking its filename from the last path segment of this URL " +
                "(<tt>myapp.appinstaller</tt> in the example above). " +
                "<p>Leave empty to skip generation.</p>");

        panel.add(hoursLabel);
        HelpUtil.addWithHelpDefault(hoursSpinner, panel,
                "How often Windows checks the App Installer URL for a new package version. " +
                "Use <tt>0</tt> to check on every app launch.");

        return panel;
    }

    private JPanel createBehaviourPanel() {
        // A single growing column, so each checkbox with its help sits on its own row.
        JPanel panel = createTitledPanel("Update behaviour", new MigLayout("insets 0, wrap", "[grow]"));

        HelpUtil.addWithHelp(promptCheckBox, "growx", panel,
                "When checked, Windows asks the user for confirmation before installing an available update. " +
                "When unchecked, updates are installed silently.");
        HelpUtil.addWithHelp(blockLaunchCheckBox, "growx", panel,
                "When checked, app launches are held until a pending update finishes installing. " +
                "When unchecked, launches proceed against the currently installed version while the update is downloaded in the background.");
        HelpUtil.addWithHelp(backgroundCheckBox, "growx", panel,
                "When checked, Windows polls the App Installer URL for new versions in the background, " +
                "even when the app isn't running.");
        HelpUtil.addWithHelp(downgradeCheckBox, "growx", panel,
                "When checked, the package referenced by the <tt>.appinstaller</tt> replaces the installed one " +
                "even when the installed version is newer. Required for shipping a downgrade.");

        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        MsixMedia settings = getUpdateSettings();
        appInstallerUrlField.setText(settings.getAppInstallerUrl(false));
        hoursSpinner.setValue(settings.getUpdateCheckHours());
        promptCheckBox.setSelected(settings.isShowUpdatePrompt());
        blockLaunchCheckBox.setSelected(settings.isUpdateBlocksActivation());
        backgroundCheckBox.setSelected(settings.isAutomaticBackgroundUpdates());
        downgradeCheckBox.setSelected(settings.isForceUpdateFromAnyVersion());

        // If the loaded URL is empty and the field is already empty, setText fires no document
        // event. This explicit call is then the only thing that sets the initial enabled state.
        updateFieldStates();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        MsixMedia settings = getUpdateSettings();
        // Stored trimmed, so the emptiness checks in isPageValid and updateFieldStates see the
        // same value that is saved.
        settings.setAppInstallerUrl(appInstallerUrlField.getText().trim());
        // The cast holds because the spinner model only produces Integer values.
        settings.setUpdateCheckHours((Integer) hoursSpinner.getValue());
        settings.setShowUpdatePrompt(promptCheckBox.isSelected());
        settings.setUpdateBlocksActivation(blockLaunchCheckBox.isSelected());
        settings.setAutomaticBackgroundUpdates(backgroundCheckBox.isSelected());
        settings.setForceUpdateFromAnyVersion(downgradeCheckBox.isSelected());
    }

    /**
     * Uses the trimmed text, so a URL of only spaces disables the controls just as an empty one
     * does. Only the enabled state changes; the values stay and are still written by saveSettings.
     */
    private void updateFieldStates() {
        boolean hasUrl = !appInstallerUrlField.getText().trim().isEmpty();
        hoursLabel.setEnabled(hasUrl);
        hoursSpinner.setEnabled(hasUrl);
        promptCheckBox.setEnabled(hasUrl);
        blockLaunchCheckBox.setEnabled(hasUrl);
        backgroundCheckBox.setEnabled(hasUrl);
        downgradeCheckBox.setEnabled(hasUrl);
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        // Reads the passed configuration rather than the widgets. Any InstallerConfigBase that is
        // not an MsixMedia makes this cast throw ClassCastException.
        MsixMedia color = (MsixMedia) config;
        // Only the URL cell is HTML-escaped. The other cells are String.valueOf of a number or
        // boolean, for example "24" or "true".
        TableWriter.writeTable(writer, new String[][]{
                {"App Installer URL", HtmlUtil.escape(color.getAppInstallerUrl(false))},
                {"Hours between update checks", String.valueOf(color.getUpdateCheckHours())},
                {"Prompt before update", String.valueOf(color.isShowUpdatePrompt())},
                {"Block launch until update applied", String.valueOf(color.isUpdateBlocksActivation())},
                {"Background update checks", String.valueOf(color.isAutomaticBackgroundUpdates())},
                {"Force update from any version", String.valueOf(color.isForceUpdateFromAnyVersion())}
        });
    }

    /**
     * Both loadSettings and saveSettings go through this cast of the frame's current media set.
     */
    private MsixMedia getUpdateSettings() {
        return (MsixMedia) getFrame().getMediaSet();
    }
}
