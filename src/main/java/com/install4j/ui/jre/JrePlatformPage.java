/*
 * Adds a platform field to the JRE bundle launcher page and stores the chosen platform string on
 * the JreBundle from the media set's getCachedDescriptor. The choose button calls
 * showPlatformPicker. It looks up the configured provider and release inside
 * ProgressRunner.runWithProgress, then lets the user pick one of that release's platforms and puts
 * it into the field. layoutFields appends the label and the field-with-button panel after the
 * superclass fields and binds all three to lastComponent. addSummaryRows adds one row.
 */
package com.install4j.ui.jre;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.ListSelectionDialog;
import com.welneria.internal.gui.ProgressRunner;
import com.welneria.internal.gui.text.VariableTextField;
import com.install4j.GuiSupport;
import com.install4j.config.jre.JreBundle;
import com.install4j.jdk.JdkProvider2;
import com.install4j.jdk.JdkProviderRegistry;
import com.install4j.jdk.spi.CommonPlatforms;
import com.install4j.jdk.spi.JdkProvider;
import com.install4j.jdk.spi.JdkReleaseNode;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.ui.media.wizard.base.BaseLauncherPage;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JrePlatformPage extends BaseLauncherPage {

    public static final String PLATFORM_LABEL_NAME = "platformLabel";

    public static final String CHOOSE_PLATFORM_BUTTON_NAME = "choosePlatformButton";

    private VariableTextField platformField;

    private JButton choosePlatformButton;

    public JrePlatformPage(InstallerFrame installerFrame, String id) {
        super(installerFrame, id);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        platformField = new VariableTextField();

        choosePlatformButton = FileChooserUtil.createChooseButton();
        choosePlatformButton.setName(CHOOSE_PLATFORM_BUTTON_NAME);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // The button is wired here rather than in createComponents, after the superclass has bound
        // its own listeners.
        choosePlatformButton.addActionListener(e -> showPlatformPicker());
    }

    /**
     * A release key ending in "/latest" is treated as a category: the suffix is cut off, so
     * "x/latest" becomes "x", and that category's platforms are fetched. Any other key is looked
     * up directly with getByConfigKey.
     */
    private void showPlatformPicker() {
        JdkProvider2 configuration = getJdkConfiguration();
        try {
            String releaseKey = configuration.getRelease();
            List platforms = ProgressRunner.runWithProgress("Finding release", getParentWindow(), () -> {
                JdkProvider jdkProvider = JdkProviderRegistry.INSTANCE.getProvider(configuration.getProviderId(),
                        System.err::println);
                if (releaseKey.endsWith("/latest")) {
                    String categoryKey = releaseKey.substring(0, releaseKey.length() - "/latest".length());
                    return jdkProvider.getPlatformsByCategoryKey(categoryKey);
                }
                else {
                    JdkReleaseNode byConfigKey = jdkProvider.getByConfigKey(releaseKey);
                    return byConfigKey != null ? byConfigKey.getPlatforms() : null;
                }
            });
            // A null from either branch means no release matched. A warning naming the key is
            // shown and the field is left unchanged.
            if (platforms == null) {
                GuiSupport.showMessage(this, "Release not found", "The configured release \"" + releaseKey + "\" was not found.", JOptionPane.WARNING_MESSAGE);
                return;
            }
            ListSelectionDialog dlg = new ListSelectionDialog<>(getParentWindow(), platforms, "Select Platform", "Available platforms in the selected release:", 400, 500);
            dlg.setVisible(true);
            // Cancelling leaves the field as it was; otherwise the selected value is cast to
            // String.
            if (!dlg.isCanceled()) {
                platformField.setText((String) dlg.getSelectedValue());
            }
        }
        catch (ProgressRunner.AbortedException e) {
            // aborted, nothing to show
        }
    }

    @Override
    protected String getHelpText() {
        // The bitness note comes first, followed by the superclass help after the paragraph tag.
        return "JRE bundles may not work on specialized Linux distributions where common libraries for the selected bitness are not installed.<p>" + super.getHelpText();
    }

    @Override
    protected void layoutFields(JPanel contentPanel, JComponent lastComponent) {
        super.layoutFields(contentPanel, lastComponent);

        JLabel platformLabel = new JLabel("Platform:");
        platformLabel.setName(PLATFORM_LABEL_NAME);
        // Label, field and button are all bound to lastComponent, the component the superclass
        // passes in. "split" lets the label share its cell with the next component.
        contentPanel.add(GuiUtil.bindEnabled(platformLabel, lastComponent), "split");

        JComponent platformSelector = wrapField(GuiUtil.bindEnabled(platformField, lastComponent));
        JComponent picker = GuiUtil.bindEnabled(choosePlatformButton, lastComponent);
        // The help text includes the CommonPlatforms constants, so the examples named there always
        // match those constants.
        HelpUtil.addWithHelp(FileChooserUtil.createChooserPanel(platformSelector, (JButton) picker), "growx|wrap", contentPanel, "The platform for the JRE bundle as recognized by the JDK bundle provider." +
                "<p>Common platforms are " + CommonPlatforms.LINUX_AMD64 + " and " + CommonPlatforms.LINUX_X86 + ". Use the selector button to choose " +
                "from the platforms that are available for the selected release.");
    }

    @Override
    protected void addSummaryRows(List<String[]> rows) {
        super.addSummaryRows(rows);

        // Reads the stored descriptor, not the field, so the summary shows saved values.
        rows.add(new String[] {"JRE bundle platform", getPlatformSettings().getPlatform(false)});
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        platformField.setText(getPlatformSettings().getPlatform(false));
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        // Stored trimmed.
        getPlatformSettings().setPlatform(platformField.getText().trim());
    }

    private JreBundle getPlatformSettings() {
        // Load, save and summary all read and write the platform through this descriptor.
        return getFrame().getMediaSet().getCachedDescriptor();
    }
}
