/*
 * Extends the license messages panel with a choice between a multi-platform and a Windows edition,
 * built from two independent radio groups over the same enum. One group sits in the
 * auto-evaluation form and only feeds the "edition" request parameter. The other sits in the
 * floating panel: update presets it from the stored multi-platform flag, validateAndSave uses it
 * to pick the pending license code, and acceptLicense writes it back as the flag. setupControls
 * creates both groups, so it has to run before any method that reads them.
 */
package com.install4j.config.settings;

import com.welneria.internal.annotations.Html;
import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.LinkedLabel;
import com.welneria.internal.license.LicenseInfo;
import com.install4j.Install4JApplication;
import com.install4j.b.b.settings.LicenseMessages;
import com.install4j.config.ConfigPaths;

import java.awt.Component;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class EditionPanel extends LicenseMessages {

    private EnumRadioGroup<EditionPanel.Edition> editionRadios;
    private EnumRadioGroup<EditionPanel.Edition> editionChoices;

    public EditionPanel(Component owner) {
        super(owner, "install4j", Install4JApplication.INSTALL4J_URL);
    }

    @Override
    public LicenseInfo getLicenseInfo() {
        return ConfigPaths.getInstance().getLicenseValidator();
    }

    @Override
    protected String getSupportEmail() {
        return "support@vendor.example";
    }

    @Override
    protected String getWebProductId() {
        return "install4j";
    }

    /**
     * Records one of two license codes, chosen by whether the floating group has the
     * multi-platform edition selected, before the superclass validation runs; the cast requires
     * getLicenseInfo to return a LicenseKeyValidator.
     */
    @Override
    public boolean validateAndSave() {
        ((LicenseKeyValidator)getLicenseInfo()).setPendingLicenseCode(editionChoices.isSelected(EditionPanel.Edition.MULTI_PLATFORM) ? 73 : 63);
        return super.validateAndSave();
    }

    @Override
    public void update() {
        super.update();
        // Reselects the floating choice from the stored flag on every update, overwriting whatever
        // the user had picked there.
        EditionPanel.Edition defaultChoice = ConfigPaths.getInstance().isMultiPlatform() ? EditionPanel.Edition.MULTI_PLATFORM : EditionPanel.Edition.WINDOWS;
        editionChoices.setSelected(defaultChoice);
    }

    @Override
    protected void acceptLicense(String licenseeName, String organization, String autoEvalId) {
        super.acceptLicense(licenseeName, organization, autoEvalId);
        // The flag is stored only after the superclass has accepted the license.
        ConfigPaths.getInstance().setMultiPlatform( editionChoices.isSelected(EditionPanel.Edition.MULTI_PLATFORM));
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        editionRadios = new EnumRadioGroup<>(Edition.values());
        editionChoices = new EnumRadioGroup<>(Edition.values());
    }

    @Override
    protected void addSpecialAutoEvalElements(String extraConstraints) {
        super.addSpecialAutoEvalElements(extraConstraints);
        // Each call adds one radio button from the auto-evaluation group and its description label
        // to this panel, using the layout constraint strings given here.
        addEditionOption(EditionPanel.Edition.MULTI_PLATFORM, "split" + extraConstraints, "", "All media file types for all platforms can be built with this edition.<br/><br/>The install4j IDE and compiler can run on any platform");
        addEditionOption(EditionPanel.Edition.WINDOWS, "", "wrap", "Only the \"Windows installer\" and the \"Windows archive\" media file types<br/>can be generated with the Windows Edition.<br/><br/>The install4j IDE and compiler can run on any platform.");
    }

    private void addEditionOption(EditionPanel.Edition edition, String radioConstraint, String labelConstraint, @Html String description) {
        JRadioButton radioButton = editionRadios.getButton(edition);
        add(associateWithAutoEval(radioButton), radioConstraint);
        // The description label receives the radio button it describes as its linked component.
        add(associateWithAutoEval(new LinkedLabel(description, new JComponent[]{radioButton})), labelConstraint);

    }

    @Override
    protected void addSpecialFloatingElements(JPanel panel) {
        panel.add(new JLabel("Edition: "), "newline para");
        panel.add(editionChoices.getButton(EditionPanel.Edition.MULTI_PLATFORM), "split");
        panel.add(editionChoices.getButton(EditionPanel.Edition.WINDOWS));
    }

    @Override
    protected int getAutoEvalValidity() {
        return 90;

    }

    @Override
    protected String getAutoEvalProduct() {
        return "install4j";
    }

    @Override
    protected int getProductVersion() {
        return 13;
    }

    @Override
    public void buildAutoEvalRequestParams(Map<String, String> map) {
        super.buildAutoEvalRequestParams(map);
        // Sends the key of the selected auto-evaluation edition, "multi" or "windows", under the
        // "edition" parameter.
        map.put("edition", editionRadios.getSelected().getEditionKey());
    }

    /**
     * Each constant pairs the label shown by toString with the key sent in auto-evaluation
     * requests.
     */
    private enum Edition {
        MULTI_PLATFORM("Multi-Platform Edition", "multi"),
        WINDOWS("Windows Edition", "windows");

        private final String displayName;
        private final String editionKey;

        Edition(String displayName, String editionKey) {
            this.displayName = displayName;
            this.editionKey = editionKey;
        }

        public String getEditionKey() {
            return editionKey;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
}
