/*
 * Provides the wizard step that starts builds, holds the build options and media file selection,
 * and shows the build log, acting as the Logger the build reports to. createComponents builds the
 * widgets and the prefix stack, layoutComponents places them, and onNavigate, each time the step
 * is shown, clears the output and binds the controls to the project's MediaBuildSettings. During a
 * build, publish, setTitle, setStatus and end feed lines to the output pane on the event thread,
 * each prefixed with the top of messagePrefixes, while problemCount counts warnings for
 * onBuildFinished. Links clicked in the output are routed by ActionHandler to a report, a compiler
 * variable, a folder, a URL or a file to run.
 */
package com.install4j.steps;

import com.welneria.internal.gui.AccentColors;
import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.ListScrollPane;
import com.welneria.internal.gui.TitledPanels;
import com.welneria.internal.gui.checklist.CheckBoxList;
import com.welneria.internal.gui.checklist.CheckListItem;
import com.welneria.internal.gui.scroll.ExtendedScrollPane;
import com.welneria.internal.gui.text.OutputTextPane;
import com.welneria.internal.io.ProcessUtil;
import com.install4j.GuiSupport;
import com.install4j.api.Util;
import com.install4j.api.unix.UnixFileSystem;
import com.install4j.launcher.LogMessage;
import com.install4j.launcher.Logger;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.UndoableEnumRadioGroup;
import com.install4j.common.binding.ValueHolder;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.compiler.BuildSettings;
import com.install4j.compiler.BuildType;
import com.install4j.config.MediaBuildSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.BuildTab;
import com.install4j.gui.GuiColors;
import com.install4j.gui.ProjectContext;
import com.install4j.actions.BuildAction;
import com.install4j.actions.DryRunAction;
import com.install4j.actions.ReportAction;
import com.install4j.gui.steps.common.CheckListSelectionEdit;
import com.install4j.gui.steps.media.GuiTheme;
import com.install4j.runtime.installer.helper.launching.LaunchDescriptor;
import com.install4j.runtime.installer.helper.launching.LaunchHelper;
import com.install4j.runtime.installer.platform.win32.FolderInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Besides being a step view, the class implements Logger, so the build calls publish, setTitle,
 * setStatus, end and the progress methods on it, possibly from a thread other than the event
 * thread.
 */
public class BuildStep extends AbstractStep implements Logger {
    public static final String MEDIA_LIST_NAME = "selectedMediaFilesCheckList";
    public static final String PRESERVE_CHECKBOX_NAME = "preserveCheckBox";
    public static final String DEBUG_CHECKBOX_NAME = "debugCheckbox";
    public static final String NOTARIZATION_CHECKBOX_NAME = "disableNotarizationCheckbox";
    public static final String FASTER_CHECKBOX_NAME = "fasterCheckBox";
    public static final String SIGNING_CHECKBOX_NAME = "disableSigningCheckBox";
    public static final String BUNDLING_CHECKBOX_NAME = "disableBundlingCheckBox";
    public static final String VERBOSE_CHECKBOX_NAME = "verboseCheckBox";
    public static final String OPTIONS_PANEL_NAME = "buildOptionsPanel";
    public static final String DRY_RUN_BUTTON_NAME = "dryRunButton";
    public static final String BUILD_BUTTON_NAME = "buildButton";
    /**
     * Link commands in the output pane: REPORT_ACTION exactly, or VARIABLE_ACTION_PREFIX followed
     * by "name#value"; both are matched in ActionHandler.
     */
    public static final String REPORT_ACTION = "$REPORT";
    public static final String VARIABLE_ACTION_PREFIX = "$VARIABLE:";
    public static final String BUILD_TITLE = "Build";
    private static final String CONCEPT_ID = "install4j.concepts.build";

    private JButton buildButton;
    private JButton dryRunButton;
    private JPanel optionsPanel;
    private JPanel selectionPanel;
    private UndoableCheckBox verboseCheckBox;
    private UndoableCheckBox preserveCheckBox;
    private UndoableCheckBox fasterCheckBox;
    private UndoableCheckBox signingCheckBox;
    private UndoableCheckBox bundlingCheckBox;
    private UndoableCheckBox debugCheckBox;
    private UndoableCheckBox notarizationCheckBox;
    private UndoableEnumRadioGroup<BuildMode> buildModeSelector;
    private CheckBoxList mediaFilesList;
    private ListScrollPane mediaFilesView;
    private ExtendedScrollPane logScrollPane;
    private OutputTextPane outputView;
    /**
     * The top entry is prepended to every output line. It is created in createComponents and
     * seeded with "" by resetOutput, so the stack is empty until the first reset.
     */
    private Stack<String> messagePrefixes;
    /**
     * Counts warning messages that pass the verbose and title filters in publish; resetOutput sets
     * it back to zero.
     */
    private int problemCount;
    /**
     * Rebuilt by populateMediaFiles; its selected entries are what a "Build selected" build uses.
     */
    private List<CheckListItem<InstallerConfigBase>> mediaFileSelection;

    public BuildStep(ProjectContext frame) {
        super(frame);
        problemCount = 0;
    }

    @Override
    public String getConceptId() {
        return CONCEPT_ID;
    }

    @Override
    public String getTitle() {
        return BUILD_TITLE;
    }

    @Override
    @NotNull
    protected String getIconName(boolean large) {
        return "build.svg";
    }

    @Override
    @NotNull
    protected Color getColor() {
        return AccentColors.BUILD;
    }

    @Override
    public void updateProgress(String action, float progress) {
        // Only the progress value reaches the status bar; the action text is ignored. invokeLater
        // moves the update onto the event thread.
        SwingUtilities.invokeLater(() -> getFrame().getStatusBar().setProgress(progress));
    }

    @Override
    public void publish(LogMessage msg) {
        // Messages are dropped when marked verbose and the verbose box is off, or when they match
        // the title filter of the build tab; only messages that get this far count as problems.
        boolean verbose = verboseCheckBox.isSelected();
        if (!verbose && msg.isVerbose()) {
            return;
        }
        if (matchesFilter(msg)) {
            return;
        }
        if (msg.isWarning()) {
            problemCount++;
        }
        // Each line is written separately so each gets the current prefix. String.split drops
        // trailing empty strings, so "a\nb\n" gives two lines.
        String[] lines = msg.getText().split("\n");
        for(String line : lines) {
            appendOutput(line);
        }
        LogMessage.MessageFormatter selectedBuild = getSelectedBuild();
        // With verbose output and a build tab present, a warning that has a title also gets an
        // extra line built by the tab's formatter.
        if (verbose && selectedBuild != null && msg.isWarningWithTitle()) {
            appendOutput(msg.formatWithTitle(selectedBuild));
        }
    }

    private void appendOutput(String text) {
        // The prefix is read now, on the calling thread, so a later push or pop cannot change a
        // line that is still waiting for the event thread.
        String messageText = messagePrefixes.peek() + text;
        SwingUtilities.invokeLater(() -> outputView.appendLine(messageText));
    }

    /**
     * True means the message is suppressed; without a build tab nothing is filtered.
     */
    private boolean matchesFilter(LogMessage msg) {
        LogMessage.MessageFormatter selectedBuild = getSelectedBuild();
        if (selectedBuild != null) {
            return msg.matchesTitle(selectedBuild);
        } else {
            return false;
        }
    }

    @Nullable
    private LogMessage.MessageFormatter getSelectedBuild() {
        BuildTab buildTab = getFrame().getBuildTab();
        // A missing build tab yields null, which turns off both title filtering and the extra
        // titled warning lines in publish.
        return buildTab != null ? buildTab.getMessageFormatter() : null;
    }

    @Override
    public void setTitle(String text) {
        // Every push here, and in setStatus, must be matched by an end() call to restore the
        // previous prefix.
        messagePrefixes.push(text);
    }

    @Override
    public void setStatus(String text) {
        // Pushes the current prefix with the text appended, so with "Step: " on top,
        // setStatus("copy") makes "Step: copy" the prefix until end() is called.
        setTitle(messagePrefixes.peek() + text);
    }

    @Override
    public void end() {
        // end() calls must not outnumber pushes since the last resetOutput, or the seeded "" is
        // removed and the next peek finds an empty stack.
        messagePrefixes.pop();
    }

    @Override
    public void setProgress(int percent) {
        SwingUtilities.invokeLater(() -> outputView.setProgress(percent));
    }

    /**
     * Maps each selected item to the installer with the same id in the current project; installers
     * that no longer exist give null and are dropped. The list is enabled while it is rebuilt and
     * its previous enabled state is put back afterwards.
     */
    @Override
    public void loadSelectedItems() {
        final ProjectConfig config = getFrame().getProject();

        List<InstallerConfigBase> newSelectedMediaSets = new ArrayList<>();
        for (InstallerConfigBase mediaFile : CheckListItem.getSelectedItems(mediaFileSelection)) {
            InstallerConfigBase current = config.getInstallers().findItemById(mediaFile.getId());
            if (current != null) {
                newSelectedMediaSets.add(current);
            }
        }

        boolean enabled = mediaFilesList.isEnabled();
        mediaFilesList.setEnabled(true);
        populateMediaFiles(newSelectedMediaSets);
        mediaFilesList.setEnabled(enabled);

        super.loadSelectedItems();
    }

    private void populateMediaFiles(List<InstallerConfigBase> newSelectedMediaSets) {
        List<InstallerConfigBase> availableMediaSets = getFrame().getProject().getInstallers().getItems();
        // Fresh items are created from all installers, with newSelectedMediaSets as the checked
        // ones.
        mediaFileSelection = CheckListItem.createItems(availableMediaSets, GuiTheme.getIcons(availableMediaSets), newSelectedMediaSets, mediaFilesList);

        mediaFilesList.setItems(mediaFileSelection, item -> {
            ProjectContext frame = getFrame();
            // Each toggle registers an undoable edit and then writes the whole current selection
            // back to the project's build settings, so the settings always mirror the list.
            frame.getUndoManager().registerEdit(new CheckListSelectionEdit(item, item.isSelected() ? "Selected media file for build" : "Deselected media file for build", ViewActivator.forViewSelectorItem(this, frame), mediaFilesList, frame));
            getFrame().getProject().getRuntimes().setSelectedMediaSets(CheckListItem.getSelectedItems(mediaFileSelection));
        });
    }

    /**
     * The argument order must match the BuildSettings constructor; the signing, bundling and
     * notarization boxes hold "disable" flags, as bound in onNavigate.
     */
    public BuildSettings createCompilerConfig(BuildType buildType) {
        return new BuildSettings(
                buildType,
                verboseCheckBox.isSelected(),
                preserveCheckBox.isSelected(),
                fasterCheckBox.isSelected(),
                signingCheckBox.isSelected(),
                bundlingCheckBox.isSelected(),
                debugCheckBox.isSelected(),
                notarizationCheckBox.isSelected()
        );
    }

    public void disableBuildControls() {
        // Clearing the output first also zeroes problemCount and reseeds the prefix stack, so a
        // new build starts from a clean log.
        resetOutput();
        setComponentsEnabled(optionsPanel.getComponents(), false);
        setComponentsEnabled(selectionPanel.getComponents(), false);
        mediaFilesList.setEnabled(false);
    }

    public void enableBuildControls() {
        setComponentsEnabled(optionsPanel.getComponents(), true);
        setComponentsEnabled(selectionPanel.getComponents(), true);
        // The media list is not simply re-enabled; it follows the radio group and stays disabled
        // while "Build all" is chosen.
        updateMediaListEnabled();
    }

    @Override
    protected void onNavigate(boolean navigateAway) {
        super.onNavigate(navigateAway);
        // Only on arriving at the step is the log cleared and every control rebound to the
        // project's current settings; leaving just updates the media list state.
        if (!navigateAway) {
            resetOutput();
            final MediaBuildSettings buildSettings = getFrame().getProject().getRuntimes();

            // "Build all" maps to isBuildAll() being true and any other mode to false.
            buildModeSelector.bind(() -> buildSettings.isBuildAll() ? BuildMode.ALL : BuildMode.SELECTED, mode -> buildSettings.setBuildAll(mode == BuildMode.ALL));

            // not stored in the build settings, starts unselected each time the step is shown
            ValueHolder<Boolean> preserveHolder = new ValueHolder<>(false);
            // The same holder serves as getter and setter, so the box starts unchecked on each
            // visit and never writes into the project.
            preserveCheckBox.bind(preserveHolder, preserveHolder);

            verboseCheckBox.bind(buildSettings::isVerbose, buildSettings::setVerbose);
            fasterCheckBox.bind(buildSettings::isFaster, buildSettings::setFaster);
            signingCheckBox.bind(buildSettings::isDisableSigning, buildSettings::setDisableSigning);
            bundlingCheckBox.bind(buildSettings::isDisableJreBundling, buildSettings::setDisableJreBundling);
            debugCheckBox.bind(buildSettings::isDebug, buildSettings::setDebug);
            notarizationCheckBox.bind(buildSettings::isDisableNotarization, buildSettings::setDisableNotarization);

            List<InstallerConfigBase> newSelectedMediaSets = buildSettings.getSelectedMediaSets();
            populateMediaFiles(newSelectedMediaSets);
        }
        updateMediaListEnabled();
    }

    /**
     * A test installer build ignores the selection and uses every installer kept by
     * filterForCurrentPlatform. Otherwise null is returned when "Build all" is chosen and the
     * checked items are returned when "Build selected" is.
     */
    public List<InstallerConfigBase> getMediaFilesToBuild(BuildType buildType) {
        if (buildType == BuildType.TEST_INSTALLER) {
            List<InstallerConfigBase> allFiles = getFrame().getProject().getInstallers().getItems();
            return BuildType.filterForCurrentPlatform(allFiles);
        }
        return buildModeSelector.isSelected(BuildMode.ALL) ? null : CheckListItem.getSelectedItems(mediaFileSelection);
    }

    @Override
    public String getDescription() {
        return "In this final step of your install4j configuration, the launchers and the media files are built. Please adjust the build options as needed.";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Created here but left empty; resetOutput must run before publish or setStatus can peek
        // at it.
        messagePrefixes = new Stack<>();

        ProjectContext frame = getFrame();
        buildButton = new JButton(frame.getAction(BuildAction.class));
        buildButton.setName(BUILD_BUTTON_NAME);
        buildButton.setText("Start Build");
        buildButton.setIcon(BuildAction.LARGE_ICON);
        buildButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        buildButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // Clears the tooltip the button takes from its action.
        buildButton.setToolTipText(null);

        dryRunButton = new JButton(frame.getAction(DryRunAction.class));
        dryRunButton.setName(DRY_RUN_BUTTON_NAME);
        dryRunButton.setText("Dry Run");
        dryRunButton.setIcon(DryRunAction.LARGE_ICON);
        dryRunButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        dryRunButton.setHorizontalTextPosition(SwingConstants.CENTER);
        dryRunButton.setToolTipText(null);

        preserveCheckBox = new UndoableCheckBox("Do not delete temporary directory", this, frame);
        preserveCheckBox.setName(PRESERVE_CHECKBOX_NAME);
        debugCheckBox = new UndoableCheckBox("Create additional debug installer", this, frame);
        debugCheckBox.setName(DEBUG_CHECKBOX_NAME);
        notarizationCheckBox = new UndoableCheckBox("Disable notarization", this, frame);
        notarizationCheckBox.setName(NOTARIZATION_CHECKBOX_NAME);
        fasterCheckBox = new UndoableCheckBox("Disable LZMA and Pack200 compression", this, frame);
        fasterCheckBox.setName(FASTER_CHECKBOX_NAME);
        signingCheckBox = new UndoableCheckBox("Disable code signing", this, frame);
        signingCheckBox.setName(SIGNING_CHECKBOX_NAME);
        bundlingCheckBox = new UndoableCheckBox("Disable JRE bundling", this, frame);
        bundlingCheckBox.setName(BUNDLING_CHECKBOX_NAME);
        verboseCheckBox = new UndoableCheckBox("Enable extra verbose output", this, frame);
        verboseCheckBox.setName(VERBOSE_CHECKBOX_NAME);

        buildModeSelector = new UndoableEnumRadioGroup<>(BuildMode.values(), this, frame) {
            @Override
            protected String getLabel(BuildMode value) {
                // Only SELECTED gets a custom label, without the colon of its enum label; other
                // values use the group's default label.
                if (value == BuildMode.SELECTED) {
                    return "Build selected";
                } else {
                    return super.getLabel(value);
                }
            }
        };

        mediaFilesList = new CheckBoxList();
        mediaFilesList.setName(MEDIA_LIST_NAME);
        mediaFilesView = new ListScrollPane(mediaFilesList);

        outputView = new OutputTextPane();
        // Clicks on links in the output text go to ActionHandler, which decides by the link's
        // action command.
        outputView.addLinkListener(new ActionHandler());
        logScrollPane = new ExtendedScrollPane(outputView, null, null, null, null, null, null, false, true) {
            @Override
            public void updateUI() {
                // Swing calls updateUI on look-and-feel changes, so the border is set again after
                // each one.
                super.updateUI();
                setBorder(UIManager.getBorder("ScrollPane.border"));
            }
        };
        outputView.setScrollPane(logScrollPane);
        logScrollPane.getContentArea().setBackground(GuiColors.TEXT_BACKGROUND);
        logScrollPane.getContentArea().applyBackground();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Switching between "Build all" and "Build selected" enables or disables the media list
        // right away.
        buildModeSelector.addActionListener(e -> updateMediaListEnabled());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Three columns with the last one growing; the first two rows hold the two buttons beside
        // the options and selection panels, which span both rows, and the last row gives the log
        // all spare height.
        setLayout(new MigLayout("insets 0, wrap", "[][][grow]", "[][]para[][grow]"));
        add(buildButton, "grow");
        add(createOptionsPanel(), "spany 2, grow");
        add(createSelectionPanel(), "spany 2, grow");
        add(dryRunButton, "growx, aligny top, wrap");
        add(new JLabel("Build output:"), "spanx");
        add(logScrollPane, "grow, spanx");
        // Sets the list's initial enabled state from the radio group once the components are in
        // place.
        updateMediaListEnabled();
    }

    private JPanel createOptionsPanel() {
        JPanel panel = TitledPanels.createWithDescription("Build Options", "You can override all the options in this section from the <a href=\"install4j.cli.compiler\">command line compiler</a> as well as the plugins for <a href=\"install4j.cli.gradle\">Gradle</a>, <a href=\"install4j.cli.maven\">Maven</a> and <a href=\"install4j.cli.ant\">Ant</a>.");
        panel.setLayout(new MigLayout("insets 0, wrap", "[]"));
        panel.setName(OPTIONS_PANEL_NAME);
        HelpUtil.addWithHelp(verboseCheckBox, panel, "If selected, much more information than usual will be printed in the build output text area. This can be useful for getting more information about the reason of a build failure.");
        HelpUtil.addWithHelp(preserveCheckBox, panel, "If selected, the temporary directory where install4j creates the project is not deleted after completion or failure. This can be useful for trouble shooting.");
        HelpUtil.addWithHelp(fasterCheckBox, panel, "If selected and either LZMA or Pack200 compression have been enabled for this project on the \"General Settings->Media File Options\" step, these compressions will be disabled for the build. This is useful during testing, because LZMA and Pack200 compression are very slow.");
        HelpUtil.addWithHelp(signingCheckBox, panel, "If selected and code signing is configured on the \"General Settings->Code signing\" step, code signing will be disabled for the build. This is useful during testing to avoid having to enter key store passwords.");
        HelpUtil.addWithHelp(notarizationCheckBox, panel, "If selected, and notarization is configured on the \"General Settings->Code signing\" step, notarization will be disabled for the build. This is useful during testing, because notarization can take a lot of time.");
        HelpUtil.addWithHelp(bundlingCheckBox, panel, "If selected, JRE bundles that are configured on the \"JRE bundle\" step of the media wizard will be ignored. This is useful during testing to reduce build times and speed up the initial extraction of the installer.");
        HelpUtil.addWithHelp(debugCheckBox, panel, "If selected, directories with debug installers will be created in the media file output directory that allows you to execute the installer as well as the uninstaller with a plain Java invocation from the command line as well as from your IDE.<p>See the <a href=\"install4j.api.installer\">the API documentation</a> for more information.</p>");
        // Kept so disableBuildControls and enableBuildControls can toggle every component in the
        // panel.
        this.optionsPanel = panel;
        return panel;
    }

    private JPanel createSelectionPanel() {
        JPanel panel = TitledPanels.create("Build Selection");
        panel.setLayout(new MigLayout("insets 0", "[][grow]", "[][grow][]"));
        panel.add(buildModeSelector.getButton(BuildMode.ALL));
        // The media list sits to the right of both radio buttons and spans their two rows.
        panel.add(mediaFilesView, "grow, spany 2, h 50, wrap");
        panel.add(buildModeSelector.getButton(BuildMode.SELECTED), "aligny top, wrap");
        this.selectionPanel = panel;
        return panel;
    }

    private void updateMediaListEnabled() {
        mediaFilesList.setEnabled(buildModeSelector.isSelected(BuildMode.SELECTED));
    }

    /**
     * Does nothing on macOS. On Windows the file is launched directly; elsewhere it runs in a
     * terminal window. Its canonical parent directory is the working directory, and an IOException
     * from resolving or starting shows an error dialog.
     */
    private void openFile(String filename) {
        if (Util.isMacOS()) {
            return;
        }

        try {
            // The canonical form is only used to find the directory; the launch itself uses the
            // name as given.
            File canonicalFile = new File(filename).getCanonicalFile();
            File directory = canonicalFile.getParentFile();
            if (Util.isWindows()) {
                LaunchHelper.launchApplication(new LaunchDescriptor(new File(filename)).workingDirectory(directory));
            } else {
                List<String> command = buildTerminalCommand(filename);
                // Null means no terminal was found and the user has already been told.
                if (command != null) {
                    // The process output is consumed.
                    ProcessUtil.consumeOutput(new ProcessBuilder(command).directory(directory).start());
                }
            }
        } catch (IOException ioe) {
            GuiSupport.showMessage(this, "Execution error", "An error occurred when starting " + filename + "\n\nError message:" + ioe.getMessage(), JOptionPane.ERROR_MESSAGE);
        }

    }

    private List<String> buildTerminalCommand(String filename) {
        List<String> command = new ArrayList<>();
        String shell = UnixFileSystem.getShell();
        // The file runs inside the user's shell, followed by a read that keeps the window open
        // until Enter. For example, with /bin/sh and "a b.sh", the inner text is /bin/sh 'a
        // b.sh';read -p "Press ENTER to continue ...", and that whole text is quoted again as the
        // single -c argument.
        String invocation = shell + " -c " + shellQuote(shell + " " + shellQuote(filename) + ";read -p \"Press ENTER to continue ...\"");
        File xTermEmulator = UnixFileSystem.findExecutableInPath("x-terminal-emulator");
        // x-terminal-emulator is tried before xterm; if neither is on the path, an error dialog is
        // shown and null is returned.
        if (xTermEmulator != null) {
            command.add(xTermEmulator.getPath());
            command.add("-e");
            command.add(invocation);
        } else {
            File xterm = UnixFileSystem.findExecutableInPath("xterm");
            if (xterm == null) {
                GuiSupport.showMessage(this, "No terminal emulator found", "Could not find a supported terminal emulator. Please install xterm.", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            command.add(xterm.getPath());
            command.add("-e");
            command.add(invocation);
        }
        return command;
    }

    private static String shellQuote(String text) {
        // Wraps the text in single quotes and turns each inner quote into '\'' (close, escaped
        // quote, reopen), so "it's" becomes 'it'\''s'.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * On macOS the path is shown through GUIHelper. On Windows, explorer gets "/e," plus the path,
     * and a path containing a space is first turned into its short path name. Elsewhere
     * xdg-open runs in that directory and xterm opens if it fails. The path is used as working
     * directory, so it must be an existing directory.
     */
    private void showInFolder(String path) {
        if (Util.isMacOS()) {
            Util.showPath(path);
        } else {
            String[] command;
            if (Util.isWindows()) {
                if (path.indexOf(' ') > -1) {
                    // The reassigned short path is also used as the working directory and in the
                    // error message below.
                    path = FolderInfo.getShortPathName(path);
                }
                command = new String[]{"explorer.exe", "/e," + path};
            } else {
                command = new String[]{UnixFileSystem.getShell(), "-c", "xdg-open .;  if [ $? -ne 0 ]; then xterm; fi"};
            }

            try {
                Runtime.getRuntime().exec(command, null, new File(path));
            } catch (IOException ioe) {
                GuiSupport.showMessage(this, "Directory cannot be shown", "An error occurred when trying to show " + path, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void resetOutput() {
        // The seeded empty prefix means top-level lines get no prefix and peek has an entry to
        // read.
        problemCount = 0;
        messagePrefixes.removeAllElements();
        messagePrefixes.push("");
        outputView.clear();
    }

    /**
     * The build start time is passed on to finish unchanged, together with the problem count and
     * the verbose flag.
     */
    public void onBuildFinished(long start) {
        // The verbose flag is read when the build finishes, not when it starts.
        boolean verbose = verboseCheckBox.isSelected();
        finish(start, problemCount, verbose);
    }

    /**
     * toString gives the label text; SELECTED's label ends with a colon because it introduces the
     * media list beside it.
     */
    public enum BuildMode {
        ALL("Build all"),
        SELECTED("Build selected:");
        private final String label;

        BuildMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Routes output link commands in this order: the report command, the variable prefix, a
     * leading "#" for a folder, an http, https or file URL, and any other text as a file to run.
     */
    private class ActionHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            if (command.equals(REPORT_ACTION)) {
                // The report action is invoked with a new event of id 0 and no command.
                getFrame().getAction(ReportAction.class).actionPerformed(new ActionEvent(this, 0, null));
            } else if (command.startsWith(VARIABLE_ACTION_PREFIX)) {
                command = command.substring(VARIABLE_ACTION_PREFIX.length());
                // For "$VARIABLE:name#value" the prefix is removed and the rest split on "#",
                // giving name "name" and value "value"; nothing changes unless the user confirms.
                String[] parts = command.split("#");
                String name = parts[0];
                String value = parts[1];
                if (GuiSupport.showConfirm(BuildStep.this, "Define compiler variable", "Do you want to set the compiler variable \"" + name + "\" to \"" + value + "\"?", DialogButton.PROCEED, DialogButton.CANCEL, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
                    getFrame().getProject().getTemplates().getCompilerVariables().setValue(name, value);
                    // After the variable is set, the frame is refreshed.
                    getFrame().refresh();
                }
            } else if (command.startsWith("#")) {
                showInFolder(command.substring(1));
            } else {
                // Any command that is not one of these URL schemes is treated as a file path and
                // handed to openFile.
                if (command.startsWith("http:") || command.startsWith("https:") || command.startsWith("file:")) {
                    try {
                        Util.showUrl(new URI(command).toURL());
                    } catch (MalformedURLException | URISyntaxException e1) {
                        GuiSupport.showMessage(BuildStep.this, "Error showing URL", "The URL " + command + " could not be parsed.", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    openFile(command);
                }
            }
        }
    }
}
