/*
 * Backs an editor page that configures how the launcher starts Java: the main class and its source
 * mode, VM parameters, arguments, passthrough, version-specific VM options, and the class path and
 * module path lists. A CardLayout shows one of the two path panels, keyed by ClassPathMode names
 * and switched by a radio selector that is not saved. The vmOptions field holds the object read at
 * load time; the version-specific dialog edits it, and saveSettings hands it to the config's
 * copyVmOptionsFrom. The main class chooser scans the entries of the path panel that matches the
 * dropdown mode. The path panels and the entry visitor come from subclass factory methods.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.annotations.Html;
import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.classpath.ClassPath;
import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.ValueComboBox;
import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.HelpLinks;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.text.VariableTextField;
import com.install4j.launcher.AlertDialogs;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.ClasspathMode;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.b.b.classpath.ClassPathVisitor;
import com.install4j.b.b.classpath.VmOptions;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.editor.entries.ClassPathEditor;
import com.install4j.editor.entries.MainClassDialog;
import com.install4j.editor.entries.ModulePathEditor;
import com.install4j.editor.entries.PathEntryPanel;
import com.install4j.editor.entries.VmParametersDialog;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public abstract class JavaInvocationConfigPanel extends AbstractConfigPage {

    /**
     * Component names set through setName so that these widgets can be found by name.
     */
    public static final String mainModeComponentName = "mainModeDropDown";
    public static final String mainClassFieldName = "mainClassTextField";
    public static final String chooseMainClassButtonName = "chooseMainClassButton";
    public static final String vmParametersFieldName = "vmParametersTextField";
    public static final String argumentsFieldName = "argumentsTextField";
    public static final String allowVmPassThroughCheckBoxName = "allowVmPassThroughParametersCheckbox";
    public static final String configureVersionSpecificButtonName = "configureVersionSpecificButton";

    private static final String CLASS_NAME = JavaInvocationConfigPanel.class.getName();

    private ValueComboBox<ClassPathMode> modeDropDown;
    private JTextField mainClassField;
    private JButton chooseMainClassButton;
    /**
     * Created lazily and reused for as long as the page's window stays the same.
     */
    private MainClassDialog chooserDialog;

    private JTextField vmParametersField;
    private JButton configureVersionSpecificButton;
    private StyledLabel entryCountLabel;
    /**
     * Set in loadSettings and read by the dialog and the entry count label, so loadSettings must
     * run before either.
     */
    private VmOptions vmOptions;
    private JTextField argumentsField;
    private JCheckBox allowPassThroughCheckBox;

    /**
     * Selects the visible card only; loadSettings derives its value from the path lists.
     */
    private EnumRadioGroup<ClassPathMode> classpathModeSelector;
    private JPanel cardPanel;
    private CardLayout cardLayout;

    private PathEntryPanel classPathList;
    private ModulePathEditor moduleList;

    private ClassPathVisitor classPathVisitor;
    private VmParametersDialog vmParametersDialog;

    public JavaInvocationConfigPanel(ConfigEditor editor) {
        super(editor, CLASS_NAME);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == chooseMainClassButton) {
            openMainClassChooser();
        } else if (source == configureVersionSpecificButton) {
            openEntryEditor();
        } else {
            super.actionPerformed(event);
        }
    }

    @Override
    public boolean validatePage() {
        return checkNotEmpty("java", mainClassField,
                "Please enter the main class of your application");
    }

    @Override
    protected String getTitle() {
        return "Configure Java invocation";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        JavaLauncherConfig javaConfig = getJavaSettings();
        vmOptions = javaConfig.getVmOptions();
        modeDropDown.setSelectedValue(javaConfig.getMainMode());
        mainClassField.setText(javaConfig.getMainClass(false));
        vmParametersField.setText(javaConfig.getVmParameters(false));
        argumentsField.setText(javaConfig.getArguments(false));
        allowPassThroughCheckBox.setSelected(javaConfig.isAllowVMPassthroughParameters());
        updateLists();
        // CLASSPATH is chosen unless the class path is empty and the module path is not. For
        // example, 0 and 3 entries give MODULE, 0 and 0 give CLASSPATH, and 2 and 5 give
        // CLASSPATH.
        classpathModeSelector.setSelected(classPathList.getElementCount() > 0 || moduleList.getElementCount() == 0 ? ClassPathMode.CLASSPATH : ClassPathMode.MODULE);
        // The card is shown explicitly so that the visible list matches the selection just made.
        showSelectedCard();
        updateEntryCountLabel();
    }

    /**
     * Loads the expanded entries into the panel and sets its dirty flag exactly when the
     * executable type equals ClasspathMode.NONE.
     */
    private void updateEntries(ClassPathList pathList, PathEntryPanel panel) {
        panel.setElements(pathList.getExpandedEntries(false));
        panel.setDirty(getConfig().getExecutable().getExecutableType() == ClasspathMode.NONE);
    }

    /**
     * Public so the lists can be refreshed from the config without a full loadSettings.
     */
    public void updateLists() {
        JavaLauncherConfig javaConfig = getJavaSettings();
        updateEntries(javaConfig.getClassPath(), classPathList);
        updateEntries(javaConfig.getModulePath(), moduleList);
    }

    protected JavaLauncherConfig getJavaSettings() {
        return getConfig().getJavaConfig();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        JavaLauncherConfig javaConfig = getJavaSettings();
        javaConfig.setMainMode(modeDropDown.getSelectedValue());
        javaConfig.setMainClass(mainClassField.getText().trim());
        javaConfig.setVmParameters(vmParametersField.getText().trim());
        javaConfig.setArguments(argumentsField.getText().trim());
        javaConfig.setAllowVMPassthroughParameters(allowPassThroughCheckBox.isSelected());
        javaConfig.getVmOptions().copyVmOptionsFrom(vmOptions);
        classPathList.fillListWithElements(javaConfig.getClassPath().getExpandedEntries(false));
        moduleList.fillListWithElements(javaConfig.getModulePath().getExpandedEntries(false));
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The dropdown offers every ClassPathMode value; openMainClassChooser uses its selection,
        // not the card selector, to choose which list to scan.
        modeDropDown = new ValueComboBox<>(ClassPathMode.values());
        modeDropDown.setName(mainModeComponentName);
        mainClassField = new VariableTextField();
        mainClassField.setName(mainClassFieldName);
        mainClassField.putClientProperty("showInstallerRuntimeVariables", Boolean.TRUE);
        mainClassField.putClientProperty("showI18nVariables", Boolean.FALSE);
        chooseMainClassButton = FileChooserUtil.createChooseButton();
        chooseMainClassButton.setName(chooseMainClassButtonName);
        vmParametersField = new VariableTextField();
        vmParametersField.putClientProperty("showLauncherRuntimeVariables", Boolean.TRUE);
        vmParametersField.putClientProperty("showInstallerRuntimeVariables", Boolean.TRUE);
        vmParametersField.putClientProperty("environmentVariables", Boolean.TRUE);
        vmParametersField.putClientProperty("showI18nVariables", Boolean.FALSE);
        vmParametersField.setName(vmParametersFieldName);
        configureVersionSpecificButton = new JButton("Configure Version-Specific VM Parameters");
        configureVersionSpecificButton.setName(configureVersionSpecificButtonName);

        entryCountLabel = new StyledLabel();

        argumentsField = new VariableTextField();
        argumentsField.setName(argumentsFieldName);
        argumentsField.putClientProperty("showInstallerRuntimeVariables", Boolean.TRUE);
        argumentsField.putClientProperty("showLauncherRuntimeVariables", Boolean.TRUE);
        argumentsField.putClientProperty("environmentVariables", Boolean.TRUE);
        argumentsField.putClientProperty("showI18nVariables", Boolean.FALSE);
        allowPassThroughCheckBox = new JCheckBox("Allow VM passthrough parameters (e.g. -J-Xmx256m)");
        allowPassThroughCheckBox.setName(allowVmPassThroughCheckBoxName);


        classpathModeSelector = new EnumRadioGroup<>(ClassPathMode.values());
        classpathModeSelector.setTitle("");
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        classPathList = createClassPathList();
        moduleList = createModuleList();

        classPathVisitor = createEntryEditor();

    }

    protected abstract ClassPathEditor createClassPathList();

    protected abstract ModulePathEditor createModuleList();

    @Override
    protected void addListeners() {
        super.addListeners();
        chooseMainClassButton.addActionListener(this);
        configureVersionSpecificButton.addActionListener(this);
        // Switching the radio button only changes the visible card; the config is not touched.
        classpathModeSelector.addActionListener(e -> showSelectedCard());
    }

    /**
     * Card names are the enum's name() values, the same keys used when adding the cards in
     * addVmParameters.
     */
    private void showSelectedCard() {
        cardLayout.show(cardPanel, classpathModeSelector.getSelected().name());
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0"));

        JPanel vmOptionsPanel = new JPanel(new MigLayout("insets 0", "[][grow]"));
        addVmParameters(vmOptionsPanel);

        JPanel mainClassPanel = new JPanel(new MigLayout("insets 0", "[][grow]"));
        // "split 2" keeps the label and the dropdown in one cell, and "unrel" adds an unrelated
        // gap above.
        mainClassPanel.add(new JLabel("Main class from"), "newline unrel, split 2");
        mainClassPanel.add(modeDropDown);

        HelpUtil.addWithHelp(FileChooserUtil.createChooserPanel(getEditor().createComponent(mainClassField), chooseMainClassButton),
                "growx", mainClassPanel,
                "Enter the fully qualified main class of your application. " +
                        "Use the chooser button to select a main class from the configured class or module path." +
                        "<p>For the module path, the syntax is <tt>&lt;module name&gt;/&lt;class name&gt;</tt>.</p>");

        mainClassPanel.add(new JLabel("Arguments for main class:"), "newline");
        HelpUtil.addWithHelp(getEditor().createComponent(argumentsField), "growx", mainClassPanel,
                "Enter a list of arguments for the main class separated by spaces." +
                        " Arguments on the command line are appended to the fixed arguments." +
                        "<p> " + describeVariables("Arguments"));

        mainClassPanel.add(createHelpPanel("java"), "newline para, spanx");

        result.add(vmOptionsPanel, "dock center");
        result.add(mainClassPanel, "dock south");

        return result;
    }

    /**
     * Adds the VM parameter rows, the selector and the card panel; "push, grow" on the last row
     * gives the path list the extra space.
     */
    protected void addVmParameters(JPanel vmOptionsPanel) {
        vmOptionsPanel.add(new JLabel("VM Parameters:"));

        HelpUtil.addWithHelp(getEditor().createFieldComponent(vmParametersField), "growx", vmOptionsPanel,
                "Enter a list of VM parameters separated by spaces, for example <tt>-Xmx256m -Dmyapp.myproperty=true</tt>" +
                        "<p>Parameters that contain spaces have to be quoted like <tt>\"-Dappdir=${" + getExeDirVariable() + "}\"</tt>, " +
                        "you cannot just quote the value." +
                        "<p>" + HelpLinks.createHelpLink("VM parameters for launchers", "install4j.concepts.vmParameters") +
                        "<p>" + describeVariables("VM parameters"));

        HelpUtil.addWithHelp(allowPassThroughCheckBox,
                "newline, skip", vmOptionsPanel,
                "If selected, you can specify VM parameters as launcher arguments with the syntax <tt>-J[VM parameter]</tt> (for example <tt>-J-Xmx512m</tt>");

        // The button and its entry count label share one row in the second column.
        vmOptionsPanel.add(configureVersionSpecificButton, "newline, skip, split");
        vmOptionsPanel.add(entryCountLabel);

        classpathModeSelector.addTo(vmOptionsPanel, "newline, spanx, split", null);

        cardPanel.add(classPathList, ClassPathMode.CLASSPATH.name());
        cardPanel.add(moduleList, ClassPathMode.MODULE.name());

        vmOptionsPanel.add(cardPanel, "newline, spanx, push, grow");
    }

    @NotNull
    private @Html String describeVariables(@Html String name) {
        return name + " can contain <b>launcher variables</b> that are replaced by the launcher before the JVM is started, as well as installer "
                + "variables that are replaced in the JVM just before your main class is invoked.";

    }

    protected abstract ClassPathVisitor createEntryEditor();

    /**
     * Variable name shown in the quoting example of the VM parameters help; subclasses can
     * override it.
     */
    protected String getExeDirVariable() {
        return "EXE4J_EXEDIR";
    }

    /**
     * Scans the entries of the panel for the dropdown mode; try-with-resources closes the scan
     * result on every path, including the early return.
     */
    private void openMainClassChooser() {
        ClassPathMode mode = modeDropDown.getSelectedValue();
        PathEntryPanel panel = getEntryPanel(mode);
        try (ClassPath scanner = classPathVisitor.visitEntries(mode, panel.getElements())) {
            // With no classes found, the page switches to that mode's card and focuses its add
            // button so the user can fill the list first.
            if (scanner.getClasses().isEmpty()) {
                String typeName = mode.toString().toLowerCase();
                AlertDialogs.showInfo(getWindow(), "Empty " + typeName, "Please configure your " + typeName + " first.", 2);
                classpathModeSelector.setSelected(mode);
                showSelectedCard();
                panel.focusAddButton();
                return;
            }
            // the dialog is recreated when the owning window has changed
            if (chooserDialog == null || chooserDialog.getParentWindow() != getWindow()) {
                // The stale dialog is disposed before it is replaced.
                if (chooserDialog != null) {
                    chooserDialog.dispose();
                    chooserDialog = null;
                }
                chooserDialog = new MainClassDialog(getWindow());
            }
            // A null result means nothing was chosen, and the field keeps its text.
            ClassEntry selected = chooserDialog.selectMainClass(scanner);
            if (selected != null) {
                // The mode formats the chosen entry; for the module path, the help text gives the
                // form module name/class name.
                mainClassField.setText(mode.resolveEntry(selected.asPathEntry()));
            }
        }
    }

    /**
     * The switch expression has no default, so adding a ClassPathMode constant without a case here
     * fails to compile.
     */
    private @NotNull PathEntryPanel getEntryPanel(ClassPathMode mode) {
        return switch (mode) {
            case CLASSPATH -> classPathList;
            case MODULE -> moduleList;
        };
    }

    private void openEntryEditor() {
        // The dialog is recreated when the owner window changes. The model is reset on every open,
        // so the dialog always edits the current vmOptions.
        if (vmParametersDialog == null || vmParametersDialog.getParentWindow() != getWindow()) {
            vmParametersDialog = new VmParametersDialog(getWindow(), getEditor().getConceptId(),
                    getClassPathCellEditorFactory(), getModuleCellEditorFactory());
        }
        vmParametersDialog.setModel(vmOptions);
        vmParametersDialog.setVisible(true);
        // Changes are applied only when the dialog was not canceled; the label is refreshed either
        // way.
        if (!vmParametersDialog.isCanceled()) {
            vmParametersDialog.applyChanges();
        }
        updateEntryCountLabel();
    }

    /**
     * Renders the number of version-specific VM options in brackets: 0 gives "[no entries]", 1
     * gives "[1 entry]", 3 gives "[3 entries]".
     */
    private void updateEntryCountLabel() {
        int entryCount = vmOptions.getVmOptions().size();
        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add("[");
        if (entryCount == 0) {
            builder.add("no");
        } else {
            builder.add(String.valueOf(entryCount), 1);
        }
        builder.add(" ");
        if (entryCount == 1) {
            builder.add("entry");
        } else {
            builder.add("entries");
        }
        builder.add("]");
        // Old style ranges are cleared first so that styling from a previous count does not carry
        // over.
        entryCountLabel.clearStyleRanges();
        builder.configure(entryCountLabel);
    }

    /**
     * Returns null here; subclasses override it to give the VM parameters dialog cell editors for
     * class path entries.
     */
    protected CellEditorFactory getClassPathCellEditorFactory() {
        return null;
    }

    /**
     * Returns null here; subclasses override it to give the dialog cell editors for module
     * entries.
     */
    protected CellEditorFactory getModuleCellEditorFactory() {
        return null;
    }
}
