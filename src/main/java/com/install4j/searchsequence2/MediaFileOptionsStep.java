/*
 * Edits the media-file options stored in the project's template config. createComponents builds
 * and names the fields. layoutComponents places them in three sections. loadConfiguration binds
 * each one to a config getter and setter. addListeners wires the directory chooser button. All of
 * these use the fields created in createComponents, so that method must run before any of the
 * others. validateInput reads the stored config rather than the field text, and it stops at the
 * first required value that is blank. The exclude-signed checkbox follows the Pack200 selection in
 * two ways: through a GUI link made once at creation, and through an enabled state copied on every
 * load.
 */
package com.install4j.searchsequence2;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.UndoableComboBox;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;
import com.install4j.c.d.b.variablechooser.TextVariableChooser;
import com.install4j.gui.steps.media.wizard.MediaWizardSteps;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard step for options shared by all media files: output directory, file name pattern,
 * compression, runtime shrinking and external data files. Each public name constant is passed to
 * setName on its component, so changing a constant changes that component's lookup name.
 */
public class MediaFileOptionsStep extends WizardStep {
    public static final String MEDIA_FILES_TITLE = "Media File Options";

    /**
     * Component names grouped by section. Each one is applied with setName in createComponents and
     * nowhere else, so code that finds components by name must use these exact strings.
     */
    public static final String MEDIA_DIR_FIELD = "mediaDirTextField";
    public static final String CHOOSE_MEDIA_DIR_BUTTON = "chooseMediaDirButton";
    public static final String MEDIA_PATTERN_FIELD = "mediaFilePatternTextField";
    public static final String CONVERT_DOTS_CHECKBOX = "convertDotsToUnderscoresCheckBox";
    public static final String CONVERT_SPACES_CHECKBOX = "convertSpacesToUnderscoresCheckBox";

    public static final String COMPRESSION_DROPDOWN = "compressionDropDown";
    public static final String LZMA_CHECKBOX = "lzmaCheckBox";
    public static final String PACK200_CHECKBOX = "pack200CheckBox";
    public static final String EXCLUDE_SIGNED_CHECKBOX = "excludeSignedCheckBox";

    public static final String COMMON_FILES_CHECKBOX = "commonExternalFilesCheckBox";
    public static final String CHECKSUMS_CHECKBOX = "createChecksumsCheckBox";

    public static final String SHRINK_RUNTIME_CHECKBOX = "shrinkRuntimeCheckBox";

    /**
     * One help topic id serves as getConceptId's result and as the href target of several help
     * links in this step. Changing it moves the step's concept and all of those links together.
     */
    private static final String MEDIA_FILES_HELP_TOPIC = "install4j.concepts.mediaFiles";

    /**
     * Every component field stays null until createComponents runs. loadConfiguration,
     * validateInput (through the components passed to showError) and addListeners all dereference
     * them.
     */
    private BoundTextField mediaDirField;
    private JButton chooseMediaDirButton;
    private BoundTextField mediaPatternField;
    private UndoableCheckBox convertDotsCheckBox;
    private UndoableCheckBox convertSpacesCheckBox;

    /**
     * Typed on Integer to match the boxed level items the combo box is built with.
     */
    private UndoableComboBox<Integer> compressionDropDown;
    private UndoableCheckBox lzmaCheckBox;
    private UndoableCheckBox pack200CheckBox;
    private UndoableCheckBox excludeSignedCheckBox;
    private UndoableCheckBox commonFilesCheckBox;

    private UndoableCheckBox checksumsCheckBox;
    private UndoableCheckBox shrinkRuntimeCheckBox;

    /**
     * Only hands the context and the ide flag to WizardStep. The components are built later, in
     * createComponents.
     */
    public MediaFileOptionsStep(ProjectContext context, boolean ide) {
        super(context, ide);
    }

    @Override
    public String getTitle() {
        return MEDIA_FILES_TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can define general options that apply to all generated media files. Text field with bold labels must be filled in";
    }

    @Override
    protected void loadConfiguration(boolean firstTimeInSession) {
        // firstTimeInSession is only forwarded here, so every binding below is redone on each
        // load, whatever its value.
        super.loadConfiguration(firstTimeInSession);

        // Fetched once, and then every binding targets this same template config. Each bind call
        // pairs a config getter with its matching setter.
        Install4JApplicationConfig config = getFrame().getProject().getTemplates();
        mediaDirField.bind(config::getMediaDir, config::setMediaDir);
        mediaPatternField.bind(config::getMediaFilePattern, config::setMediaFilePattern);
        convertDotsCheckBox.bind(config::isConvertDotsToUnderscores, config::setConvertDotsToUnderscores);
        convertSpacesCheckBox.bind(config::isConvertSpacesToUnderscores, config::setConvertSpacesToUnderscores);
        // ofPrimitive adapts the compression getter for the Integer-typed combo box.
        compressionDropDown.bind(ValueProvider.ofPrimitive(config::getCompression), config::setCompression);
        lzmaCheckBox.bind(config::isLzmaCompression, config::setLzmaCompression);
        pack200CheckBox.bind(config::isPack200Compression, config::setPack200Compression);
        excludeSignedCheckBox.bind(config::isExcludeSignedFromPacking, config::setExcludeSignedFromPacking);
        // Must stay after the pack200 binding above. The enabled state is copied from the
        // checkbox's selection once, and reading it earlier would take the selection from before
        // this load.
        excludeSignedCheckBox.setEnabled(pack200CheckBox.isSelected());
        // Bound here, but laid out in createExternalDataPanel together with the checksums
        // checkbox. The shrink runtime checkbox bound after them is laid out in the Compression
        // section instead.
        commonFilesCheckBox.bind(config::isCommonExternalFiles, config::setCommonExternalFiles);
        checksumsCheckBox.bind(config::isCreateChecksums, config::setCreateChecksums);
        shrinkRuntimeCheckBox.bind(config::isShrinkRuntime, config::setShrinkRuntime);
    }

    @Override
    public boolean validateInput() {
        // The media directory is checked before the pattern, so when both are blank only the
        // directory error appears. Because of trim(), a value made only of spaces counts as blank:
        // "   " trims to "" and fails.
        final Install4JApplicationConfig applicationConfig = getFrame().getProject().getTemplates();
        if (applicationConfig.getMediaDir(false).trim().isEmpty()) {
            // Each failing branch calls lateInit before showError and passes the field the error
            // concerns, then returns false without reaching the superclass check.
            lateInit();
            showError("Please choose the media directory first.", mediaDirField);
            return false;
        } else if (applicationConfig.getMediaFilePattern(false).trim().isEmpty()) {
            lateInit();
            showError("Please enter the media file name pattern first.", mediaPatternField);
            return false;
        }
        // The superclass validation runs only after both required values are non-blank, and its
        // result becomes this method's result.
        return super.validateInput();
    }

    @Override
    public String getConceptId() {
        // The same topic id that the help links in this step point to.
        return MEDIA_FILES_HELP_TOPIC;
    }

    @Override
    protected boolean hasNavigationButtons() {
        // Returns false, so this step asks for no navigation buttons. ProjectOptionsStep does the
        // same.
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Each bound component receives this step and the frame. The text fields take only those
        // two arguments, while the checkboxes also take their label first.
        mediaDirField = new BoundTextField(this, getFrame());
        mediaDirField.setName(MEDIA_DIR_FIELD);
        // The chooser button is created without an action. Its listener is attached only in
        // addListeners.
        chooseMediaDirButton = FileChooserUtil.createChooseButton();
        chooseMediaDirButton.setName(CHOOSE_MEDIA_DIR_BUTTON);
        mediaPatternField = new BoundTextField(this, getFrame());
        mediaPatternField.setName(MEDIA_PATTERN_FIELD);

        // The label given here is the visible checkbox text. The setName call that follows gives
        // the lookup name.
        convertDotsCheckBox = new UndoableCheckBox("Convert dots to underscores", this, getFrame());
        convertDotsCheckBox.setName(CONVERT_DOTS_CHECKBOX);
        convertSpacesCheckBox = new UndoableCheckBox("Convert spaces to underscores", this, getFrame());
        convertSpacesCheckBox.setName(CONVERT_SPACES_CHECKBOX);

        // Offers levels 0 through 9 as Integer items.
        compressionDropDown = new UndoableComboBox<>(new Integer[]{0,1,2,3,4,5,6,7,8,9}, this, getFrame());
        compressionDropDown.setName(COMPRESSION_DROPDOWN);
        // Pins the minimum size to the preferred size so the layout cannot shrink the combo box
        // below what its widest entry needs.
        compressionDropDown.setMinimumSize(compressionDropDown.getPreferredSize());
        // The LZMA and Pack200 checkboxes are bound independently in loadConfiguration. Only
        // Pack200 controls another component.
        lzmaCheckBox = new UndoableCheckBox("Use LZMA compression", this, getFrame());
        lzmaCheckBox.setName(LZMA_CHECKBOX);
        pack200CheckBox = new UndoableCheckBox("Use Pack200 JAR compression", this, getFrame());
        pack200CheckBox.setName(PACK200_CHECKBOX);
        excludeSignedCheckBox = new UndoableCheckBox("Exclude signed JARs or JARs creating digests", this, getFrame());
        excludeSignedCheckBox.setName(EXCLUDE_SIGNED_CHECKBOX);
        // Ties the exclude-signed option to the Pack200 checkbox, since that option concerns
        // Pack200 packing. loadConfiguration sets the initial enabled state separately.
        GuiUtil.bindEnabled(excludeSignedCheckBox, pack200CheckBox);

        // The External Data Files section holds this checkbox and the checksums checkbox below.
        commonFilesCheckBox = new UndoableCheckBox("Create common data files where possible", this, getFrame());
        commonFilesCheckBox.setName(COMMON_FILES_CHECKBOX);

        checksumsCheckBox = new UndoableCheckBox("Create files with SHA-256 sums for checking the integrity of data files", this, getFrame());
        checksumsCheckBox.setName(CHECKSUMS_CHECKBOX);

        // Laid out last in the Compression section, after the exclude-signed option.
        shrinkRuntimeCheckBox = new UndoableCheckBox("Shrink runtime library and remove all unused classes", this, getFrame());
        shrinkRuntimeCheckBox.setName(SHRINK_RUNTIME_CHECKBOX);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // The title comes first, followed by the three sections in display order: media files,
        // compression, external data.
        addTitle();
        add(createMediaFilesPanel());
        add(createCompressionPanel());
        add(createExternalDataPanel());
    }

    private JPanel createMediaFilesPanel() {
        // createSectionPanel supplies the titled section panel, and the setLayout call below
        // replaces its layout manager with MigLayout.
        JPanel panel = createSectionPanel("Media Files");
        // Two columns: labels, then a growing field column. "wrap" ends each row after the second
        // cell.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        // The path input and the chooser button share the field cell of this row.
        addTextField(UndoableBindings.withColon("Media file output directory", mediaDirField), null, FileChooserUtil.createChooserPanel(changedText(mediaDirField), chooseMediaDirButton),
                panel, true, true,
                "The directory where the generated <a href=\"" + MEDIA_FILES_HELP_TOPIC +
                        "\">media files</a> should be generated. If the project has already been saved, a relative directory will be interpreted as relative to the project file." +
                        "<p>To override this value from " +
                        "<a href=\"install4j.cli.compiler\">the command line</a>, <a href=\"install4j.cli.gradle\">Gradle</a> <a href=\"install4j.cli.maven\">Maven</a> or <a href=\"install4j.cli.ant\">Ant</a>" +
                        ", there are special flags or task properties so you do not have to use a compiler variable.</p>");

        // This row passes a plain label and the field itself, whereas the directory row above
        // wraps its label with withColon and passes a chooser panel built around the field.
        addTextField("Media file name pattern", null, mediaPatternField, panel, true, true,
                "The default rule for naming your <a href=\"" + MEDIA_FILES_HELP_TOPIC +
                        "\">media files</a>." +
                        " The expression should contain <a href=\"install4j.concepts.variables\">system compiler variables</a> and be different for each media file." +
                        "<p>Click on the " + GuiUtil.iconHtml(TextVariableChooser.VARIABLE_ICON, "variable selector button") +
                        " to insert a compiler variable. The <tt>${compiler:sys.setName}</tt> variable allows you to use the display name of the media file." +
                        "<p>If two media file names are equal, the build will fail. If variables are not sufficient for your naming strategy, you can override the media file name in the \"" +
                        MediaWizardSteps.getTitle("Media file name") + "\" step of in the media wizard.");
        // "skip" leaves the label column empty, so this checkbox and the one below line up under
        // the fields.
        HelpUtil.addWithInlineHelp(convertDotsCheckBox, "skip", panel,
                "Usually, <tt>${compiler:sys.version}</tt> is contained in the media file name pattern and versions usually contain dots. To avoid dots in the media file name other than the one preceding the file extension and replace them with underscores, this option should be selected.");
        // Added without help text, using the same "skip" constraint as the checkbox above so it
        // lands in the field column of the next row.
        panel.add(convertSpacesCheckBox, "skip");
        return panel;
    }

    private JPanel createCompressionPanel() {
        // A one-column layout, so each component added without "split" takes a row of its own.
        JPanel panel = createSectionPanel("Compression");
        // Single column. "split" on the label lets the label and the level combo box share one
        // cell.
        panel.setLayout(new MigLayout("insets 0, wrap", "[]"));

        // The label text comes from withColon applied to the combo box. The label, not the combo
        // box, carries the "split".
        final JLabel label = new JLabel(UndoableBindings.withColon("Compression level", compressionDropDown));
        panel.add(label, "split");
        HelpUtil.addWithHelp(compressionDropDown, panel,
                "The level of compression for media files, chosen from a range of 1-9. \"1\" means least\ncompressed and \"9\" means most compressed..");

        // "newline" starts a new row after the shared label and combo box cell.
        HelpUtil.addWithHelp(lzmaCheckBox, "newline", panel,
                "<a href=\"https://en.wikipedia.org/wiki/LZMA\">LZMA compression</a> achieves much better results, but is considerably slower, especially for compilation. LZMA compression is only used for installers and not for archives." +
                        "<p>For testing, you can turn off LZMA compression in the \"Build\" step for builds in the IDE or with a special flag for builds from the <a href=\"install4j.cli.compiler\">command line</a>.</p>");

        // Added with no constraint, so the wrap layout puts it on the row below the LZMA checkbox.
        HelpUtil.addWithHelp(pack200CheckBox, panel,
                "<a href=\"https://docs.oracle.com/javase/8/docs/technotes/guides/deploy/deployment_networking.html#JSDPG964\">Pack200 compression</a> is a compression algorithm that was designed for JAR files and achieves exceptional results, especially for large JAR files. Compression is slow, but decompression is relatively fast. Pack200 compression is only used for installers and not for archives." +
                        "<p>For testing, you can turn off Pack200 compression in the \"Build\" step for builds in the IDE or with a special flag for builds from the <a href=\"install4j.cli.compiler\">command line</a>." + "</p>" +
                        "<p>Some JAR files cannot be packed with Pack200 compression. See the <a href=\"" + MEDIA_FILES_HELP_TOPIC + "\">help topic on media files</a> for a discussion on how to troubleshoot and tune Pack200 compression.</p>");
        // MigLayout pad order is top, left, bottom, right. This pads only the left side, by one
        // checkbox indent, so the option sits under the Pack200 checkbox it depends on.
        HelpUtil.addWithHelp(excludeSignedCheckBox, "pad 0 " + LayoutGaps.getCheckBoxIndent() + " 0 0", panel,
                "Signed JARs can only be packed with Pack200 compression if they have been specially prepared, so Pack200 is disabled for signed JAR files by default." +
                        "<p>If you want to pack signed JAR files, see the <a href=\"" + MEDIA_FILES_HELP_TOPIC + "\">help on media files</a> for instructions.</p>");

        // Added with no indent, so it lines up with the LZMA and Pack200 checkboxes rather than
        // with the indented exclude-signed option.
        HelpUtil.addWithHelp(shrinkRuntimeCheckBox, panel,
                "If this option selected, the runtime JAR file <tt>i4jruntime.jar</tt> that contains the support classes for the installer and the API will be shrunk and all unused classed will be removed." +
                        "<p>Usages from custom code and classes in generated launchers are considered during the shrinking process. If you have Java code in external launchers that uses the API, then shrinking might lead to <tt>ClassNotFoundException</tt>s at runtime. In that case, you have to disable runtime shrinking.</p>" +
                        "<p>If a <a href=\"install4j.concepts.mergedProjects\">merged project</a> has disabled runtime shrinking, then runtime shrinking will be disabled for the main project as well.</p>");
        return panel;
    }

    private JPanel createExternalDataPanel() {
        // This section uses a titled panel with a description because its options only apply with
        // external or downloadable data files.
        JPanel panel = GuiUtil.createTitledPanel("External Data Files",
                "These options are only relevant if you use the \"external\" or \"downloadable\" data file settings in the \"" +
                        "Data Files" + "\" step of the <a href=\"" + MEDIA_FILES_HELP_TOPIC + "\">media wizard</a>. In that case, not all distributed files are stored inside the installer but in separate data files." +
                        "");
        // One growing column, so each checkbox in this section fills a row of its own.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // This help text and the checksums help below both start by naming the same external or
        // downloadable data file settings that the section description names.
        HelpUtil.addWithHelp(commonFilesCheckBox, panel,
                "If the \"external\" or \"downloadable\" data files options have been selected on the \"" +
                        "Data Files" + "\" step of the <a href=\"" + MEDIA_FILES_HELP_TOPIC +
                        "\">media wizard</a> and this option is selected, a directory <tt>" + "common_files.dat" +
                        "</tt> will be created in the media output directory during the compilation that holds the data files that can be used by all media files." +
                        " This only works for installation components that have the same content for different media files.");

        // Added last, so it is the final row of the last section.
        HelpUtil.addWithHelp(checksumsCheckBox, panel,
                "If the \"external\" or \"downloadable\" data files options have been selected on the \"" +
                        "Data Files" + "\" step of the <a href=\"" + MEDIA_FILES_HELP_TOPIC +
                        "\">media wizard</a> and this option is selected, checksum files are generated next to the data files." +
                        "<p>The installer will try to download the SHA-256 checksum file first and check the downloaded data files against it.</p>");
        return panel;
    }

    @Override
    protected void addListeners() {
        // Superclass listeners are registered first. The chooser action is the only listener this
        // step adds.
        super.addListeners();

        // Added here because createComponents has already created the button.
        chooseMediaDirButton.addActionListener(e -> chooseMediaDirectory());
    }

    private void chooseMediaDirectory() {
        // A null result means the dialog was dismissed, and then neither the field nor the context
        // changes.
        ProjectContext context = getFrame();
        // The dialog opens at the context's last directory, with the context's frame as parent.
        // The final null argument is passed on unchanged.
        final File dir = FileChooserUtil.chooseDirectory(context.getFrame(), context.getLastDirectory(), "Choose media file output directory", null);
        if (dir != null) {
            // The text is set untracked and the directory is also passed to the context.
            // Validation is refreshed last so it runs after both updates.
            mediaDirField.setTextUntracked(dir.toString());
            // getLastDirectory supplies the dialog's start directory above, so the next use of
            // this chooser opens at the directory just picked.
            context.setLastDirectory(dir);
            fireSettingsChanged();
        }
    }
}
