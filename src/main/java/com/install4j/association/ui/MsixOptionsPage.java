/*
 * Swing options page for MSIX media that edits the package identity, package version, Store
 * submission flag and publisher ID, Windows version bounds and an optional sign-in launcher.
 * loadSettings copies values from the frame's MsixMedia into the controls. saveSettings writes the
 * trimmed control texts back. isPageValid checks identity, version and publisher before the
 * inherited checks run. The launcher combo holds a leading null entry for no launcher, followed by
 * the project's non-service launchers, and LauncherRenderer turns both kinds of item into display
 * text. writeSummary prints the same settings as a two-column table from the config it is given.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.ValueComboBox;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.gui.renderers.StyledCellRenderer;
import com.welneria.internal.util.TextUtil;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.jidesoft.swing.StyledLabelBuilder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MsixOptionsPage extends OptionsPage {
    public static final String TITLE = "MSIX options";
    private static final String CLASS_NAME = MsixOptionsPage.class.getName();

    /**
     * Accepts 3 to 50 characters from letters, digits, '.', '_' and '-'. For example "my.app"
     * matches, while "ab" is too short; the leading-digit rule is checked separately in
     * isPageValid.
     */
    private static final Pattern IDENTITY_PATTERN = Pattern.compile("[A-Za-z0-9._-]{3,50}");
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+){0,3}");

    private JTextField identityField;
    private JTextField versionField;
    private JCheckBox storeCheckBox;
    private JTextField publisherField;
    private JComponent publisherPanel;
    private JTextField minWindowsField;
    private JTextField maxWindowsField;
    private ValueComboBox<Object> launcherCombo;
    private JButton launcherButton;

    public MsixOptionsPage(InstallerFrame frame) {
        super(frame, CLASS_NAME);
        init();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Configure package details";
    }

    @Override
    public void refreshState() {
        // The button is visible only when the page model lists child pages registered under this
        // page's class name.
        launcherButton.setVisible(!getPageModel().getChildPages(CLASS_NAME).isEmpty());
        super.refreshState();
    }

    @Override
    public boolean isPageValid() {
        String name = identityField.getText().trim();
        // Empty text and text containing a variable skip the check. Otherwise the name must match
        // the pattern and must not start with a digit, so "9app" fails even though its four
        // characters match the pattern.
        if (!name.isEmpty() && !containsVariable(name)
                && (!IDENTITY_PATTERN.matcher(name).matches() || Character.isDigit(name.charAt(0)))) {
            showValidationError("Package identity name must be 3-50 characters of A-Z, a-z, 0-9, '.', '-' and must not start with a digit.", identityField);
            return false;
        }

        String version = versionField.getText().trim();
        // As with the identity, an empty version or one with a variable is accepted as typed; only
        // a literal version is matched against the pattern.
        if (!version.isEmpty() && !containsVariable(version)
                && !VERSION_PATTERN.matcher(version).matches()) {
            showValidationError("Package version must be a version number with four parts, like 1.2.3.4.", versionField);
            return false;
        }

        // The publisher ID is checked only while Store submission is selected. Unlike the fields
        // above, an empty value is not exempt here, and it fails because it lacks the CN= prefix.
        if (storeCheckBox.isSelected()) {
            String publisher = publisherField.getText().trim();
            if (!containsVariable(publisher) && !publisher.startsWith("CN=")) {
                showValidationError("Enter the Store publisher ID assigned by Partner Center, e.g. CN=ABCDEF12-3456-7890-ABCD-EF1234567890.", publisherField);
                return false;
            }
        }

        // The inherited checks run only after every check on this page has passed; each failure
        // shows its message on the offending field and returns at once.
        return super.isPageValid();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        identityField = new VariableTextField();
        versionField = new VariableTextField();
        storeCheckBox = new JCheckBox("Create MSIX for store submission");
        // Toggling Store submission marks the frame as modified.
        storeCheckBox.addActionListener(e -> getFrame().setModified(true));
        publisherField = new VariableTextField();
        minWindowsField = new VariableTextField();
        maxWindowsField = new VariableTextField();
        // Starts with an empty model; loadSettings replaces it with the real launcher list.
        launcherCombo = new ValueComboBox<>(new Object[0]);
        launcherCombo.setRenderer(new LauncherRenderer());
        launcherButton = createPageButton(CLASS_NAME);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(new MultilineLabel("MSIX is a Windows packaging format. Windows handles installation and uninstallation. Code signing is required for MSIX archives to work properly."), "growx, wrap para");
        panel.add(createIdentityPanel(), "growx");
        panel.add(createStorePanel(), "growx");
        panel.add(createWindowsPanel(), "growx");
        panel.add(createLauncherPanel(), "growx");
        return panel;
    }

    private JPanel createIdentityPanel() {
        JPanel panel = createTitledPanel("Package identity", new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new JLabel("Custom package identity:"));
        HelpUtil.addWithHelp(wrapField(identityField), "growx", panel, "Identity Name in the manifest. Empty falls back to a sanitized form of <tt>${compiler:sys.shortName}</tt>. Allowed: A-Z, a-z, 0-9, '.', '-'; 3-50 chars; must not start with a digit.");

        panel.add(new JLabel("Custom package version:"));
        HelpUtil.addWithHelp(wrapField(versionField), "growx", panel, "Four-part version <tt>major.minor.build.revision</tt>. If left empty, the configured project version will be padded to four parts.");
        return panel;
    }

    private JPanel createStorePanel() {
        JPanel panel = createTitledPanel("Microsoft Store submission", new MigLayout("insets 0, wrap", "[][grow]"));
        HelpUtil.addWithHelp(storeCheckBox, "spanx", panel, "Build the package for submission to the Microsoft Store. The manifest's Identity/Publisher is set to the publisher ID assigned by Partner Center instead of being derived from your signing certificate, and the package is left unsigned so the Store can sign it when you upload it.");
        // bindEnabled ties the label's enabled state to the Store check box, and the publisher
        // field below is bound the same way.
        panel.add(GuiUtil.bindEnabled(new JLabel("Store publisher ID:"), storeCheckBox), "gapleft " + LayoutGaps.gap());
        // Kept in a field so loadSettings can set its enabled state to match the loaded Store
        // flag.
        publisherPanel = wrapField(publisherField);
        GuiUtil.bindEnabled(publisherPanel, storeCheckBox);
        HelpUtil.addWithHelp(publisherPanel, "growx", panel, "The Package/Identity/Publisher value from the \"Product identity\" page in Partner Center, e.g. <tt>CN=ABCDEF12-3456-7890-ABCD-EF1234567890</tt>. Must match exactly.");
        return panel;
    }

    private JPanel createWindowsPanel() {
        JPanel panel = createTitledPanel("Windows compatibility", new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new JLabel("Minimum Windows version:"));
        HelpUtil.addWithHelp(wrapField(minWindowsField), "growx", panel, "The minimum Windows version the application runs on.");
        panel.add(new JLabel("Max Windows version tested:"));
        HelpUtil.addWithHelp(wrapField(maxWindowsField), "growx", panel, "The maximum Windows version the application has been tested on.");
        return panel;
    }

    private JPanel createLauncherPanel() {
        JPanel panel = createTitledPanel("Auto-start", new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new JLabel("Optional sign-in launcher:"));
        HelpUtil.addWithHelp(launcherCombo, "growx", panel, "A launcher that runs automatically when the user signs in.");
        panel.add(launcherButton, "newline para, spanx");
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        MsixMedia media = getConfig();
        identityField.setText(media.getPackageIdentityName(false));
        versionField.setText(media.getPackageVersion(false));
        storeCheckBox.setSelected(media.isCreateForStore());
        publisherField.setText(media.getStorePublisherId(false));
        // Sets the publisher field's enabled state straight from the loaded check box state, so it
        // matches the stored flag as soon as the page is loaded.
        publisherPanel.setEnabled(storeCheckBox.isSelected());
        minWindowsField.setText(media.getMinWindowsVersion());
        maxWindowsField.setText(media.getMaxWindowsVersionTested());

        List<Object> list = new ArrayList<>();
        // The leading null entry stands for no launcher and is rendered as [None].
        list.add(null);
        Launcher2 selected = null;
        for (Launcher2 launcher : getLauncherChoices()) {
            list.add(launcher);
            // A launcher is selected when its ID equals the stored startup launcher ID. If none
            // matches, selected stays null and the combo shows [None]; if IDs repeat, the last
            // match wins.
            if (Objects.equals(launcher.getId(), media.getStartupLauncherId())) {
                selected = launcher;
            }
        }
        launcherCombo.setModel(new DefaultComboBoxModel<>(list.toArray()));
        launcherCombo.setSelectedItem(selected);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        MsixMedia media = getConfig();
        media.setPackageIdentityName(identityField.getText().trim());
        media.setPackageVersion(versionField.getText().trim());
        media.setCreateForStore(storeCheckBox.isSelected());
        media.setStorePublisherId(publisherField.getText().trim());
        media.setMinWindowsVersion(minWindowsField.getText().trim());
        media.setMaxWindowsVersionTested(maxWindowsField.getText().trim());
        // Only a Launcher2 selection stores its ID. The null entry stores an empty string, which
        // writeSummary reports as (none).
        media.setStartupLauncherId(launcherCombo.getSelectedItem() instanceof Launcher2 l ? l.getId() : "");
    }

    private List<Launcher2> getLauncherChoices() {
        List<Launcher2> list = new ArrayList<>();
        for (Launcher2 launcher : getFrame().getProject().getLaunchers().getItems()) {
            // Launchers installed as services are left out, so they never appear as sign-in
            // choices; the project's launcher order is kept.
            if (!launcher.isInstalledAsService()) {
                list.add(launcher);
            }
        }
        return list;
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        // Reads from the config argument rather than from the controls, so the summary reflects
        // saved settings. Any config that is not an MsixMedia makes this cast throw
        // ClassCastException.
        MsixMedia media = (MsixMedia) config;
        TableWriter.writeTable(writer, new String[][]{
                {"Package identity name", TextUtil.format(media.getPackageIdentityName(false))},
                {"Package version", TextUtil.format(media.getPackageVersion(false))},
                {"Create for Store submission", TableWriter.formatBoolean(media.isCreateForStore())},
                {"Store publisher ID", TextUtil.format(media.getStorePublisherId(false))},
                {"Minimum Windows version", TextUtil.format(media.getMinWindowsVersion())},
                {"Max Windows version tested", TextUtil.format(media.getMaxWindowsVersionTested())},
                {"Sign-in launcher", TextUtil.format(media.getStartupLauncherId().isEmpty() ? "(none)" : media.getStartupLauncherId())},
        });
    }

    private MsixMedia getConfig() {
        // The frame's media set must be an MsixMedia; any other type makes this cast throw
        // ClassCastException.
        return (MsixMedia) getFrame().getMediaSet();
    }

    private static class LauncherRenderer extends StyledCellRenderer {
        @Override
        protected void renderItem(StyledLabelBuilder builder, JList list, Object item, int index, boolean isSelected, boolean cellHasFocus) {
            // A launcher shows its name and null shows [None]; any other item adds nothing to the
            // builder.
            if (item instanceof Launcher2 launcher) {
                builder.add(launcher.getName(false));
            } else if (item == null) {
                builder.add("[None]");
            }
        }
    }
}
