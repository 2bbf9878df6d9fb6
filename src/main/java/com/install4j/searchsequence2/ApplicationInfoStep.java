/*
 * Wizard step that edits the application's full name, short name, version, publisher and publisher
 * URL in the project's template configuration. createComponents builds one bound text field per
 * value. layoutComponents places them in a three-column grid with example values and help text.
 * loadConfiguration then binds each field to a getter and setter pair of the configuration, so the
 * fields must exist before loading. validateInput reads the stored values rather than the text
 * fields, and returns false while a required value is blank.
 */
package com.install4j.searchsequence2;

import com.welneria.internal.gui.GuiUtil;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;
import com.install4j.c.d.b.variablechooser.TextVariableChooser;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ApplicationInfoStep extends WizardStep {

    public static final String TITLE = "Application Info";

    public static final String FULL_NAME_FIELD = "fullNameTextField";
    public static final String SHORT_NAME_FIELD = "shortNameTextField";
    public static final String VERSION_FIELD = "versionTextField";
    public static final String PUBLISHER_FIELD = "publisherTextField";
    public static final String PUBLISHER_WEB_FIELD = "publisherWebTextField";

    /**
     * Created in createComponents and bound in loadConfiguration; these fields stay null until
     * createComponents has run.
     */
    private BoundTextField fullNameField;
    private BoundTextField shortNameField;
    private BoundTextField versionField;
    private BoundTextField publisherField;
    private BoundTextField publisherWebField;

    public ApplicationInfoStep(ProjectContext frame, boolean supported) {
        super(frame, supported);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can enter general information about your application. This information will " +
                "be used by other parts of the configuration. Text field with bold labels must be filled in.";
    }

    @Override
    protected void loadConfiguration(boolean supported) {
        super.loadConfiguration(supported);
        // The bindings target the project's templates configuration: each field reads through the
        // getter and writes edits back through the setter.
        Install4JApplicationConfig applicationConfiguration = getFrame().getProject().getTemplates();
        fullNameField.bind(applicationConfiguration::getName, applicationConfiguration::setName);
        // The cast to ValueProvider<String> sets the target type of the method reference, which
        // selects the bind overload taking a ValueProvider; the full name binding above needs no
        // cast.
        shortNameField.bind((ValueProvider<String>) applicationConfiguration::getShortName, applicationConfiguration::setShortName);
        versionField.bind((ValueProvider<String>) applicationConfiguration::getVersion, applicationConfiguration::setVersion);
        publisherField.bind((ValueProvider<String>) applicationConfiguration::getPublisher, applicationConfiguration::setPublisher);
        publisherWebField.bind((ValueProvider<String>) applicationConfiguration::getPublisherWeb, applicationConfiguration::setPublisherWeb);
    }

    @Override
    public boolean validateInput() {
        // The checks run in a fixed order and only the first blank value is reported. For example,
        // with both the short name and the version blank, only the short name message appears and
        // only its field is passed to showError. Because of trim, a value made only of spaces
        // counts as blank.
        Install4JApplicationConfig applicationConfiguration = getConfig();
        if (applicationConfiguration.getName(false).trim().isEmpty()) {
            lateInit();
            showError("Please enter the name of the application.", fullNameField);
            return false;
        } else if (applicationConfiguration.getShortName(false).trim().isEmpty()) {
            lateInit();
            showError("Please enter the short name of the application.", shortNameField);
            return false;
        } else if (applicationConfiguration.getVersion(false).trim().isEmpty()) {
            lateInit();
            showError("Please enter the version of the application.", versionField);
            return false;
        }
        // Publisher and publisher URL are optional and never checked here; the base class
        // validation decides the result only once all three required values are present.
        return super.validateInput();
    }

    @Override
    protected boolean needsScrollPane() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        final ProjectContext frame = getFrame();

        fullNameField = new BoundTextField(this, frame);
        // Only the full name gets this client property, matching its tooltip, which describes
        // choosing a localized message with the variable selector button.
        fullNameField.putClientProperty("showI18nVariables", Boolean.TRUE);
        fullNameField.setName(FULL_NAME_FIELD);

        // Short name and version use a fixed width of 30 columns; the other three fields use the
        // constructor without a width.
        shortNameField = new BoundTextField(30, this, frame);
        shortNameField.setName(SHORT_NAME_FIELD);

        versionField = new BoundTextField(30, this, frame);
        versionField.setName(VERSION_FIELD);

        publisherField = new BoundTextField(this, frame);
        publisherField.setName(PUBLISHER_FIELD);

        publisherWebField = new BoundTextField(this, frame);
        publisherWebField.setName(PUBLISHER_WEB_FIELD);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Three columns: the label, a growing field column, and, after an unrelated gap, a column
        // for the example values; a plain wrap starts a new row after every third cell.
        setLayout(new MigLayout("insets 0, wrap", "[][grow]unrel[]"));

        final String toolTipFullName = "The long name is used for presenting the name of your application in the installer." +
                "<p>This name can be <a href=\"install4j.concepts.localization\">localized</a> by entering an i18n variable. Click on the " +
                GuiUtil.iconHtml(TextVariableChooser.VARIABLE_ICON, "variable selector button") + " to choose a message. On macOS, this name is used for the " +
                "name of the installer application bundle and is localized in the Finder.";

        final String toolTipShortName = "The alternative short name for situations where there is limited space for displaying a name or where a name should be as short as possible. The short name is used to create suggestions for installation directories in the <a href=\"install4j.concepts.mediaFiles\">Media step</a>. It may not contain spaces.";
        final String toolTipVersion = "The version number of your application. For the auto-update mechanism to be able to detect a new version, the syntax of your version numbers must <a href=\"install4j.concepts.versionNumbers\">satisfy certain requirements</a>.<p>To override this value from <a href=\"install4j.cli.compiler\">the command line</a>, <a " +
                "href=\"install4j.cli.gradle\">Gradle</a> <a href=\"install4j.cli.maven\">Maven</a> or <a " +
                "href=\"install4j.cli.ant\">Ant</a>, there are special flags or task properties, so you do not have to use a compiler variable.</p>";
        // Skipping two cells puts the Examples heading above the example column, and the unrelated
        // gap after its row separates it from the first field.
        add(GuiUtil.minorLabel(new JLabel("Examples:")), "skip 2, wrap unrel");
        // The first flag is true exactly for the three fields that validateInput requires, and false
        // for publisher and publisher URL.
        addTextField("Full name", "My Application", fullNameField, this, true, true, toolTipFullName);
        // The second flag is false only for short name and version, the two fields created with a
        // fixed width of 30 columns.
        addTextField("Short name", "myapp", shortNameField, this, true, false, toolTipShortName);
        addTextField("Version", "3.1.1", versionField, this, true, false, toolTipVersion);
        addTextField("Publisher", "My Company", publisherField, this, false, true,
                "The name of your company or your own name. This is used for the support information dialog in the " +
                        "Windows control panel and in archive formats that " +
                        "support publisher information like RPM.");
        addTextField("Publisher URL", "https://mycompany.com", publisherWebField, this, false, true,
                "The web address of your company. This is used for the support information dialog in the " +
                        "Windows control panel and in archive formats that " +
                        "support publisher information like RPM.");
    }
}
