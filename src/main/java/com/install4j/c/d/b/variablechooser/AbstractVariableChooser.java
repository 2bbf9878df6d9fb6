/*
 * Popup button beside a text component that inserts variable placeholders or names, file or
 * directory paths, text-file references, or i18n message references. Which entries exist depends
 * on Boolean client properties on the component, read through hasFlag, and buildActions turns them
 * into actions each time createMenu runs. A click with exactly one possible entry inserts it at
 * once; otherwise the menu is used. Every insertion goes through insertValue, which replaces or
 * inserts according to replaceContents, while subclasses supply insertText, replaceText and
 * getComponentText. All file dialogs share one static last directory.
 */
package com.install4j.c.d.b.variablechooser;

import com.welneria.internal.gui.PopupActionMenu;
import com.welneria.internal.gui.ButtonStyles;
import com.welneria.internal.gui.PopupMenuButton;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.util.StringUtil;
import com.install4j.GuiSupport;
import com.install4j.api.Util;
import com.install4j.b.b.classpath.Language;
import com.install4j.c.d.b.variablechooser.i18n.I18nMessages;
import com.install4j.config.ProjectConfig;
import com.install4j.config.component.LanguageSettings;
import com.install4j.config.variable.VariableDescriptor;
import com.install4j.config.variable.VariableInfo;
import com.install4j.config.variable.VariableKind;
import com.install4j.runtime.filechooser.AbstractFileSystemChooser;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileChooserQuestion;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class AbstractVariableChooser<T extends JComponent> extends PopupMenuButton {

    public final static Icon VARIABLE_ICON = GuiSupport.loadSvgIcon("variable_chooser.svg", 12);
    public final static Icon FILE_PATH_ICON = Icons.FILE;
    public final static Icon DIRECTORY_PATH_ICON = Icons.FOLDER;
    public final static Icon TEXT_FILE_ICON = GuiSupport.loadSmallIcon("text_file.svg");
    /**
     * Alt+V everywhere; on macOS the menu modifier is added as well.
     */
    public final static KeyStroke INSERT_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_V, Util.isMacOS() ? InputEvent.ALT_DOWN_MASK | KeyBindings.MENU_MASK : InputEvent.ALT_DOWN_MASK);
    /**
     * These names are stored on the actions as "componentName".
     */
    public final static String INSERT_FILE_PATH_ACTION = "insertFilePath";
    public final static String INSERT_DIRECTORY_PATH_ACTION = "insertDirectoryPath";
    public final static String INSERT_TEXT_FILE_ACTION = "insertTextFileContents";
    public final static String CREATE_I18N_MESSAGE_ACTION = "createI18nMessage";

    /**
     * Base for menu entries. refreshActions calls refresh on every action, and it does nothing
     * unless overridden.
     */
    private abstract static class VariableAction extends BaseAction {
        /**
         * Called when the chooser refreshes its actions
         */
        public void refresh() {

        }
    }

    private static class TextFileContentsAction extends VariableAction {
        private AbstractVariableChooser chooser;

        public TextFileContentsAction(AbstractVariableChooser chooser) {
            this.chooser = chooser;
            setLocalizedName("Insert Contents Of Text File");
            putValue(SMALL_ICON, TEXT_FILE_ICON);
            putValue("componentName", INSERT_TEXT_FILE_ACTION);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            chooser.insertTextFileContents();
        }
    }

    private static class I18nMessageAction extends VariableAction {
        private AbstractVariableChooser chooser;

        public I18nMessageAction(AbstractVariableChooser chooser) {
            this.chooser = chooser;
            putValue("componentName", CREATE_I18N_MESSAGE_ACTION);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            chooser.insertI18nMessage();
        }

        @Override
        public void refresh() {
            super.refresh();
            // On each refresh, passes the trimmed current text and the project languages to
            // I18nMessages.
            I18nMessages.register(this, chooser.getComponentText().trim(), chooser.getVariableSource());
        }
    }

    private static class DirectoryPathAction extends VariableAction {
        private AbstractVariableChooser chooser;

        public DirectoryPathAction(AbstractVariableChooser chooser) {
            this.chooser = chooser;
            setLocalizedName("Insert Directory Path");
            putValue(SMALL_ICON, AbstractVariableChooser.DIRECTORY_PATH_ICON);
            putValue("componentName", AbstractVariableChooser.INSERT_DIRECTORY_PATH_ACTION);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            chooser.insertPath(true);
        }
    }

    private static class FilePathAction extends VariableAction {
        private AbstractVariableChooser chooser;

        public FilePathAction(AbstractVariableChooser chooser) {
            this.chooser = chooser;
            setLocalizedName("Insert File Path");
            putValue(SMALL_ICON, AbstractVariableChooser.FILE_PATH_ICON);
            putValue("componentName", AbstractVariableChooser.INSERT_FILE_PATH_ACTION);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            chooser.insertPath(false);
        }
    }

    private static class VariableMenuItem extends VariableAction {
        private VariableKind variableType;
        private AbstractVariableChooser chooser;

        private VariableMenuItem(VariableKind varType, AbstractVariableChooser chooser) {
            // Names the entry "Insert " plus the capitalized noun, and uses the kind's prefix
            // character as the mnemonic.
            setLocalizedName("Insert " + StringUtil.capitalize(varType.getNoun()));
            putValue(SMALL_ICON, varType.getIconImage());
            putValue("componentName", varType.name());
            putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(varType.getPrefixChar()));
            variableType = varType;
            this.chooser = chooser;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            chooser.insertVariable(variableType);
        }
    }

    /**
     * Static, so every chooser and the static dialog helpers start where the last successful
     * selection was made.
     */
    private static String lastDirectory = "";

    /**
     * Stays null until createMenu runs, and hasMultipleActions and refreshActions read it.
     */
    private List<VariableAction> actions;

    private ChooserContext config;
    private boolean replaceContents;
    private T component;

    public AbstractVariableChooser(T component, ChooserContext config, boolean replaceContents, boolean showText) {
        super(AbstractVariableChooser.VARIABLE_ICON, null);

        this.component = component;
        this.config = config;
        this.replaceContents = replaceContents;

        setToolTipText(getTooltipText() + KeyBindings.toDisplayText(INSERT_KEY_STROKE));

        if (!showText) {
            // When showText is false, the button gets a text label, whose wording depends on name
            // mode.
            setText(isVariableNameMode() ? "Insert Variable Name" : "Insert Variable");
        }
        updateAppearance();

        ButtonStyles.apply(this);
    }

    @Override
    protected boolean isCheckable() {
        return false;
    }

    protected boolean isVariableNameMode() {
        // In name mode a chosen variable is inserted as its bare name instead of as a placeholder.
        return hasFlag("installerVariableName") || hasFlag("compilerVariableName");
    }

    private String getTooltipText() {
        String text;
        if (hasFlag("installerVariableName")) {
            text = "Insert the name of a predefined or already bound variable";
        } else if (hasFlag("compilerVariableName")) {
            text = "Insert the name of compiler variable";
        } else {
            text = "Insert variable";
        }
        return text;
    }

    protected abstract void insertText(String placeHolder);

    protected abstract void replaceText(String placeHolder);

    protected T getComponent() {
        return component;
    }

    protected abstract String getComponentText();

    @Override
    protected PopupActionMenu createMenu() {
        actions = buildActions();

        // With zero or one action, no menu is built, and fireActionPerformed decides what a click
        // does.
        if (!hasMultipleActions()) {
            return null;
        }

        PopupActionMenu result = new PopupActionMenu();
        for (BaseAction action : actions) {
            result.add(action.createMenuItem());
        }
        return result;
    }

    public boolean hasMultipleActions() {
        return actions.size() > 1;
    }

    @Override
    protected void refreshActions() {
        super.refreshActions();
        for (VariableAction action : actions) {
            action.refresh();
        }
    }

    private List<VariableAction> buildActions() {
        List<VariableAction> actions = new ArrayList<>();

        // Order of entries: one per variable kind, with the create-message entry right after I18N,
        // then file path, directory path and, only for a JTextArea, text file contents.
        for (VariableKind varType : getVariableTypes()) {
            actions.add(new VariableMenuItem(varType, this));
            if (varType == VariableKind.I18N) {
                actions.add(new I18nMessageAction(this));
            }
        }

        if (hasFlag("showInsertFilePath")) {
            actions.add(new FilePathAction(this));
        }
        if (hasFlag("showInsertDirectoryPath")) {
            actions.add(new DirectoryPathAction(this));
        }
        if (component instanceof JTextArea) {
            actions.add(new TextFileContentsAction(this));
        }

        return actions;
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        super.fireActionPerformed(event);
        List<VariableKind> variableTypes = getVariableTypes();
        // With exactly one variable kind and no other entries, a click inserts it straight away.
        // Otherwise the button is kept pressed and the choice is left to the menu.
        if (variableTypes.size() == 1 && buildActions().size() == 1) {
            insertVariable(variableTypes.getFirst());
        } else {
            getModel().setPressed(true);
        }
    }

    private void insertVariable(VariableKind variableKind) {
        Window window = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
        final VariableInfo variable = config.chooseVariable(window, variableKind).hideSystemVariables(hasFlag("hideSystemVariables"));
        if (variable != null) {
            final String value;
            // Name mode inserts the variable's name; otherwise the kind builds its placeholder.
            if (isVariableNameMode()) {
                value = variable.getName();
            } else {
                value = variableKind.toPlaceholder(variable);
            }
            insertValue(value);
            component.requestFocus();
        }
    }

    private void insertValue(String value) {
        // replaceContents is fixed at construction: true overwrites the whole text, false edits at
        // the selection.
        if (replaceContents) {
            replaceText(value);
        } else {
            insertText(value);
        }
    }

    private void insertPath(boolean directory) {
        ProjectConfig projectConfig = getProjectConfig();
        final String path;
        if (directory) {
            path = chooseDirectoryPath(projectConfig);
        } else {
            path = chooseFilePath(projectConfig);
        }
        if (path != null) {
            insertValue(path);
            component.requestFocus();
        }
    }

    private void insertTextFileContents() {
        final VariableInfo variable = chooseTextFileVariable(getProjectConfig());
        if (variable != null) {
            // The file is referenced as a compiler variable whose name is file("path"), in the
            // compiler placeholder form.
            insertValue(VariableKind.COMPILER.toPlaceholder(variable));
        }
    }

    public static String chooseDirectoryPath(ProjectConfig projectConfig) {
        return chooseFromDialog(DirectoryChooser.create().title("Insert Directory Path"), projectConfig);
    }

    public static String chooseFilePath(ProjectConfig projectConfig) {
        return chooseFromDialog(FileChooser.create().title("Insert File Path"), projectConfig);
    }

    private void insertI18nMessage() {
        // The key comes from the current text and the language settings. A null key leaves the
        // text unchanged; otherwise the whole text is replaced by the reference, whatever
        // replaceContents says.
        final String key = I18nMessages.createKey(getComponentText(), getLanguageSettings());
        if (key != null) {
            replaceText(I18nMessages.toReference(key));
        }
    }

    private Language getVariableSource() {
        return getLanguageSettings().getLanguages();
    }

    private LanguageSettings getLanguageSettings() {
        return config.getProjectContext().getProject().getTemplates().getLanguageSettings();
    }

    private ProjectConfig getProjectConfig() {
        // Throws ClassCastException if the chooser's base config is not a ProjectConfig.
        return (ProjectConfig) config.getBaseConfig();
    }

    public static VariableInfo chooseTextFileVariable(ProjectConfig projectConfig) {
        final String path = chooseFromDialog(FileChooser.create().title("Select Text File"), projectConfig);
        if (path != null) {
            // Wraps the chosen path as the descriptor name file("...") with an empty second
            // argument.
            return new VariableDescriptor("file(\"" + path + "\")", "");
        }
        return null;
    }

    public static String chooseFromDialog(AbstractFileSystemChooser<?> chooser, ProjectConfig config) {
        // relative paths are only offered if the project has been saved to a file
        boolean showRelative = !config.isTemplateMode() && config.getFile() != null;
        FileChooserQuestion relativeQuestion = new FileChooserQuestion("Relative path to config file", true);
        // Parents the dialog to the active window and opens it in the last directory used.
        chooser.parent(WindowUtil.getActiveWindow()).currentDirectory(new File(lastDirectory));
        if (showRelative) {
            chooser.addFileChooserQuestion(relativeQuestion);
        }
        if (chooser.select()) {
            File selectedFile = chooser.getSelectedFile();
            // Remembers the parent folder, so /home/u/a.txt gives /home/u. A path with no parent
            // is remembered as is.
            lastDirectory = selectedFile.getParent() != null ? selectedFile.getParent() : selectedFile.getPath();
            String path = selectedFile.getPath();
            // Converts only when the result is absolute, the question was offered and the box is
            // checked; a selected relative path is returned unchanged.
            if (selectedFile.isAbsolute() && showRelative && relativeQuestion.isSelected()) {
                path = config.toRelativePath(path);
            }
            return path;
        }
        return null;
    }

    private List<VariableKind> getVariableTypes() {
        List<VariableKind> varTypes = new ArrayList<>();

        // Order of kinds: installer runtime, launcher runtime, I18N, compiler, environment. In
        // installer-variable-name mode only installer runtime can appear, so the list may be
        // empty.
        boolean showInstallerRuntime = hasFlag("showInstallerRuntimeVariables");
        if (showInstallerRuntime) {
            varTypes.add(VariableKind.INSTALLER_RUNTIME);
        }
        if (!hasFlag("installerVariableName")) {
            if (hasFlag("showLauncherRuntimeVariables")) {
                varTypes.add(VariableKind.LAUNCHER_RUNTIME);
            }
            // && binds tighter than ||. I18N is added when installer runtime is shown and
            // "showI18nVariables" is not explicitly FALSE, or when that property is TRUE. An unset
            // property with installer runtime shown therefore includes it.
            if (showInstallerRuntime && !Boolean.FALSE.equals(component.getClientProperty("showI18nVariables")) || hasFlag("showI18nVariables")) {
                varTypes.add(VariableKind.I18N);
            }
            varTypes.add(VariableKind.COMPILER);
            if (hasFlag("environmentVariables")) {
                varTypes.add(VariableKind.RUNTIME_ENVIRONMENT);
            }
        }
        return varTypes;
    }

    protected boolean hasFlag(String flag) {
        return hasClientFlag(component, flag);
    }

    protected static boolean hasClientFlag(JComponent component, String flag) {
        Object clientProperty = component.getClientProperty(flag);
        // A missing property counts as false, and a non-Boolean value throws ClassCastException.
        return clientProperty != null && (Boolean) clientProperty;
    }
}
