/*
 * A wizard page for project-wide file defaults: exclude patterns, overwrite and uninstall
 * policies, default Unix modes, timestamp and symlink handling, and the reaction to files missing
 * at build time. createComponents builds one undoable widget per setting, and layoutComponents
 * arranges them in four section panels with inline help. setActive binds each widget to a getter
 * and setter pair on the current project's FileSettings. validateInput reads the file and
 * directory modes back from those settings and refuses to pass while either is not three
 * characters long.
 */
package com.install4j.files.steps;

import com.welneria.internal.annotations.HtmlText;
import com.welneria.internal.text.HtmlUtil;
import com.welneria.internal.gui.HelpUtil;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.UndoableComboBox;
import com.install4j.editor.binding.UndoableEnumRadioGroup;
import com.install4j.gui.steps.fields.FileModeTarget;
import com.install4j.gui.steps.fields.ModeField;
import com.install4j.gui.steps.files.distribution.OverwriteModeDropDown;
import com.install4j.gui.steps.files.distribution.UninstallModeDropDown;
import com.install4j.steps.WizardStep;
import com.install4j.gui.ProjectContext;
import com.install4j.config.settings.ErrorAction;
import com.install4j.config.FileSettings;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

    public class FileOptionsStep extends WizardStep {

    public static final String TITLE = "File Options";

    /**
     * HTML help built once when the class loads, using HtmlUtil.createList for the bullet list;
     * createOptionsPanel shows it at a width of 500 beside both the default overwrite drop-down
     * and the launcher overwrite drop-down.
     */
    @HtmlText
    public static final String OVERWRITE_HELP =
            "This setting determines what the installer will do if the file is already present. " +
                    "It does not apply for archives (including RPM archives). " +
                    "The overwrite policy can be one of: " +
                    HtmlUtil.createList(
                            "<b>Always ask, except for update:</b> If the file is already present, the installer asks the user whether to overwrite it, " +
                                    "regardless of the file modification dates. However, files that have been previously installed by " +
                                    "install4j will be overwritten.",

                            "<b>Always ask:</b> If the file is already present, the installer asks the user " +
                                    "whether to overwrite it, " +
                                    "regardless of the file modification dates and whether install4j has previously installed this file.",

                            "<b>If newer, otherwise ask:</b> If the file is already present, the installer silently overwrites the file if the installed file is newer, otherwise it asks the user.",

                            "<b>If newer:</b> If the file is already present, the installer silently " +
                                    "overwrites the file if the installed file is newer, otherwise it does " +
                                    "not install it.",

                            "<b>Always:</b> The installer silently overwrites the file in all cases.",

                            "<b>Never:</b> The installer does not install the file.");

    /**
     * HTML help for the uninstall drop-down, shown at a width of 500; the closing note is a
     * separate paragraph placed after the list.
     */
    @HtmlText
    public static final String UNINSTALL_HELP =
            "This setting determines how the uninstaller decides whether an installed file " +
                    "should be uninstalled or not. The uninstallation policy can be one of: " +
                    HtmlUtil.createList(
                            "<b>If created:</b> If the file or directory was created by the installer, " +
                                    "it will be deleted.",

                            "<b>Always:</b> The file or directory will always be deleted regardless of whether it was created by the installer.",

                            "<b>Never:</b> The file or directory will not be deleted by the uninstaller.",

                            "<b>If created, but not for update:</b> If the file or directory was created by the installer, " +
                                    "it will be deleted. However, if the uninstaller is running as part of the update " +
                                    "(invoked by an \"Uninstall previous installation\" action), the file or directory will not be deleted. ",

                            "<b>Always, but not for update:</b> The file or directory will always be deleted regardless of whether it was created by the installer. " +
                                    "However, if the uninstaller is running as part of the update " +
                                    "(invoked by an \"Uninstall previous installation\" action), the file or directory will not be deleted. ") +
                    "<p><b>Note:</b> Be careful when choosing one of the options with \"Always\", because deleting files " +
                    "that were not created by the installer can have severe unintended consequences.</p>";

    /**
     * Each of these is passed to setName on its widget in createComponents; the keep-timestamp
     * radio group is the one widget that gets no name.
     */
    public static final String GLOBAL_EXCLUDES_NAME = "globalExcludeSuffixesTextField";
    public static final String OVERWRITE_MODE_NAME = "overwriteModeDropDown";
    public static final String UNINSTALL_MODE_NAME = "uninstallModeDropDown";
    public static final String LAUNCHER_OVERWRITE_NAME = "launcherOverwriteMode";
    public static final String FILE_MODE_PANEL_NAME = "fileModePanel";
    public static final String DIR_MODE_PANEL_NAME = "dirModePanel";
    public static final String PRESERVE_MODE_NAME = "preserveModeCheckbox";
    public static final String PRESERVE_SYMLINKS_NAME = "preserveSymlinksCheckbox";
    public static final String MISSING_FILES_NAME = "missingFilesDropDown";

    private BoundTextField globalExcludeField;
    private OverwriteModeDropDown overwriteModeField;
    private UninstallModeDropDown uninstallModeField;
    private OverwriteModeDropDown launcherOverwriteField;
    private ModeField fileModeField;
    private ModeField dirModeField;
    /**
     * Edits a boolean setting through the two FileTimestampMode constants; the mapping is in
     * setActive.
     */
    private UndoableEnumRadioGroup<FileTimestampMode> keepTimestampField;
    private UndoableCheckBox preserveSymlinksCheckbox;
    private UndoableCheckBox preserveModeCheckbox;
    private UndoableComboBox<ErrorAction> missingFilesDropDown;

    public FileOptionsStep(ProjectContext frame, boolean autoSkip) {
        super(frame, autoSkip);
    }

    @Override
    public String getConceptId() {
        return DistributionTreeStep.FILES_HELP_KEY;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can define options that apply to all files in the distribution tree. " +
                "All settings can be overridden in \"Installation options\" step of the file wizard.";
    }

    @Override
    protected void setActive(boolean active) {
        super.setActive(active);

        // The bindings run on every call, whether active is true or false, so the widgets pick up
        // the FileSettings of the project that is current at that moment.
        final FileSettings e = getFrame().getProject().getFileSettings();

        globalExcludeField.bind(e::getGlobalExcludeSuffixes, e::setGlobalExcludeSuffixes);
        overwriteModeField.bind(e::getDefaultOverwriteMode, e::setDefaultOverwriteMode);
        uninstallModeField.bind(e::getDefaultUninstallMode, e::setDefaultUninstallMode);
        launcherOverwriteField.bind(e::getLauncherOverwriteMode, e::setLauncherOverwriteMode);

        fileModeField.bind(e::getDefaultFileMode, e::setDefaultFileMode);
        dirModeField.bind(e::getDefaultDirMode, e::setDefaultDirMode);

        // Maps the boolean both ways: true reads as KEEP and false as TIMESTAMP, while writing
        // KEEP stores true and writing TIMESTAMP stores false.
        keepTimestampField.bind(
                () -> e.getKeepModificationTimes() ? FileTimestampMode.KEEP : FileTimestampMode.TIMESTAMP,
                mode -> e.setKeepModificationTimes(mode == FileTimestampMode.KEEP));

        preserveSymlinksCheckbox.bind(e::getPreserveSymlinks, e::setPreserveSymlinks);
        preserveModeCheckbox.bind(e::getPreserveMode, e::setPreserveMode);

        missingFilesDropDown.bind(e::getMissingFilesStrategy, e::setMissingFilesStrategy);
    }

    @Override
    public boolean validateInput() {
        final FileSettings e = getFrame().getProject().getFileSettings();

        // Checks the stored settings rather than the widget text and stops at the first bad mode,
        // so a bad directory mode is reported only once the file mode passes.
        String defaultFileMode = e.getDefaultFileMode();
        if (!isValidMode(defaultFileMode)) {
            lateInit();
            showError(fileModeField.getText(), fileModeField.getValue());
            return false;
        }

        String defaultDirMode = e.getDefaultDirMode();
        if (!isValidMode(defaultDirMode)) {
            lateInit();
            showError(dirModeField.getText(), dirModeField.getValue());
            return false;
        }

        // The base class validation runs only after both modes have passed.
        return super.validateInput();
    }

    /**
     * Expects a non-null string, since trim is called on it directly, and counts characters after
     * trimming: "644" and " 755 " pass, while "0644" and "75" fail.
     */
    private boolean isValidMode(String unixFileMode) {
        return unixFileMode.trim().length() == 3;
    }

    @Override
    protected boolean isSkippable() {
        // Returns false whatever autoSkip value the constructor passed to the base class.
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Every widget gets this step and the frame; the two mode fields also get a
        // FileModeTarget, FILE for one and DIRECTORY for the other.
        ProjectContext frame = getFrame();

        globalExcludeField = new BoundTextField(this, frame);
        globalExcludeField.setName(GLOBAL_EXCLUDES_NAME);

        overwriteModeField = new OverwriteModeDropDown(this, frame);
        overwriteModeField.setName(OVERWRITE_MODE_NAME);

        uninstallModeField = new UninstallModeDropDown(this, frame);
        uninstallModeField.setName(UNINSTALL_MODE_NAME);

        // The launcher policy uses the same drop-down class, built with the same arguments, as the
        // default overwrite policy.
        launcherOverwriteField = new OverwriteModeDropDown(this, frame);
        launcherOverwriteField.setName(LAUNCHER_OVERWRITE_NAME);

        fileModeField = new ModeField(FileModeTarget.FILE, this, frame);
        fileModeField.setName(FILE_MODE_PANEL_NAME);
        dirModeField = new ModeField(FileModeTarget.DIRECTORY, this, frame);
        dirModeField.setName(DIR_MODE_PANEL_NAME);

        preserveModeCheckbox = new UndoableCheckBox("Use unix mode of the source files instead when built on Linux/macOS", this, frame);
        preserveModeCheckbox.setName(PRESERVE_MODE_NAME);

        // Receives both constants from values(), in declaration order with KEEP first.
        keepTimestampField = new UndoableEnumRadioGroup<>(FileTimestampMode.values(), this, frame);

        preserveSymlinksCheckbox = new UndoableCheckBox("Preserve symbolic links within the distribution tree", this, frame);
        preserveSymlinksCheckbox.setName(PRESERVE_SYMLINKS_NAME);

        // Offers every ErrorAction constant; setActive binds the selection to the missing-files
        // strategy.
        missingFilesDropDown = new UndoableComboBox<>(ErrorAction.values(), this, frame);
        missingFilesDropDown.setName(MISSING_FILES_NAME);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // prepareLayout runs first, and then the four section panels are added in this order.
        prepareLayout();
        add(createExcludesPanel());
        add(createOptionsPanel());
        add(createAttributesPanel());
        add(createBuildPanel());
    }

    private JPanel createExcludesPanel() {
        JPanel panel = createSectionPanel("Global Excludes");
        // The label goes in a column of natural width and the text field in a growing column.
        panel.setLayout(new MigLayout("insets 0", "[][grow]"));
        panel.add(new JLabel(UndoableBindings.withColon("Global exclude pattern", globalExcludeField)));
        // The example pattern "*.txt,*.java,.svn" in the help shows that the entries are comma
        // separated and can be wildcard suffixes or exact names.
        HelpUtil.addWithHelp(changedText(globalExcludeField), "growx", panel,
                "Specify a comma separated list of wildcard entries for excluded " +
                        "file and directory names." +

                        "<p>For example, if you want to exclude files from the " +
                        "selected directory that end in <tt>.txt</tt> and <tt>.java</tt>, as well " +
                        "as <tt>.svn</tt> directories, enter <tt>*.txt,*.java,.svn</tt> in the text field.</p>");

        return panel;
    }

    private JPanel createOptionsPanel() {
        JPanel panel = createSectionPanel("Installation Options");
        // wrap ends a row after every two cells, and the "para" gaps in the row constraints add
        // paragraph-sized space between the groups of rows.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]", "[][]para[][]para[]"));

        panel.add(new JLabel(UndoableBindings.withColon("Default overwrite policy", overwriteModeField)));
        // "sgx combo" puts the drop-downs into one MigLayout size group, so they all share a
        // width.
        panel.add(overwriteModeField, "sgx combo");
        HelpUtil.addWithHelpWidth(overwriteModeField, "sgx combo", panel, OVERWRITE_HELP, 500);

        panel.add(new JLabel(UndoableBindings.withColon("Default uninstall policy", uninstallModeField)));
        HelpUtil.addWithHelpWidth(uninstallModeField, "sgx combo", panel, UNINSTALL_HELP, 500);

        panel.add(new JLabel(UndoableBindings.withColon("Default Unix file mode", fileModeField.getValue())));
        panel.add(fileModeField);

        panel.add(new JLabel(UndoableBindings.withColon("Default Unix directory mode", dirModeField.getValue())));
        panel.add(dirModeField);

        // The checkbox spans both columns instead of sitting only in the field column.
        HelpUtil.addWithHelp(preserveModeCheckbox, "spanx|", panel,
                "On Linux, Unix and macOS, the unix mode of the source files can be used if " +
                        "it is not overridden in the \"Installation options\" step of the entry.");

        panel.add(new JLabel(UndoableBindings.withColon("Launcher overwrite policy", launcherOverwriteField)));
        // The launcher drop-down reuses OVERWRITE_HELP because it is the same drop-down type as
        // the default overwrite policy.
        HelpUtil.addWithHelpWidth(launcherOverwriteField, "sgx combo", panel, OVERWRITE_HELP, 500);

        return panel;
    }

    private JPanel createAttributesPanel() {
        JPanel panel = createSectionPanel("File Attributes");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]"));

        panel.add(new JLabel("File modification times of installed files:"));
        // The constraint strings are MigLayout's; "skip" makes a component leave the cell before
        // it empty.
        keepTimestampField.addTo(panel, "", "skip");

        HelpUtil.addWithHelp(preserveSymlinksCheckbox, "spanx|", panel,
                "On Linux, Unix and macOS, symbolic links into the distribution tree can be preserved. " +
                        "If selected, archives will contain these symbolic links and installers will create them." +

                        "<p>Otherwise, the target files or directories of symbolic links will be added as regular files.</p>");


        return panel;
    }

    private JPanel createBuildPanel() {
        JPanel panel = createSectionPanel("Build Options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]", "[]"));

        panel.add(new JLabel(UndoableBindings.withColon("What to do when files are missing at build time", missingFilesDropDown)));

        // The help text concatenates ErrorAction.IGNORE and ErrorAction.ERROR, so it quotes their
        // toString values.
        HelpUtil.addWithHelp(missingFilesDropDown, panel,
                "Choose \"" + ErrorAction.IGNORE + "\" if you intentionally add files or directories to your " +
                        "distribution tree that are not present for all builds. If the " +
                        "\"Enable extra verbose output\" option is selected on the \"Build\" " +
                        "step, a warning is still printed for missing files in that case." +

                        "<p>If missing files are not acceptable in your project, " +
                        "choose \"" + ErrorAction.ERROR + "\".</p>"
                        );

        return panel;
    }

    /**
     * Turns the boolean keep-modification-times setting into two named choices for the radio
     * group.
     */
    public enum FileTimestampMode {
        KEEP("Keep original file modification times"),
        TIMESTAMP("Use build timestamp");

        private final String description;

        FileTimestampMode(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            // Returns the description instead of the constant name, so any text built from a
            // constant shows its label.
            return description;
        }
    }

}
