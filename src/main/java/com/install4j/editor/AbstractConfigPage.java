/*
 * Base for the pages of the config editor dialog. Each page reaches its ConfigEditor owner for the
 * shared config, the file choosers and page navigation. setUp registers the page as a config
 * listener, so a new config reloads its settings. initPage builds the page in a fixed order that
 * ends with loading values and refreshing enabled states. Action events, entering the page and
 * reset all lead to refreshState. The checkNotEmpty helpers validate input; on failure they jump
 * to the page, focus the control and show an error dialog.
 */
package com.install4j.editor;

import com.welneria.internal.dialog.DialogPage;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.TitledPanels;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.dsl.annotations.ConfigChangeEvent;
import com.install4j.dsl.annotations.ConfigChangeListener;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractConfigPage extends DialogPage implements ConfigChangeListener, ActionListener {
    /**
     * Left gap of rows that belong to the check box or radio button above them.
     */
    protected static final int LABEL_INDENT = LayoutGaps.getIndentGap();

    public AbstractConfigPage(ConfigEditor insetsManagerOwner, String title) {
        super(insetsManagerOwner, title);
    }

    @Override
    public void configChanged(ConfigChangeEvent event) {
        // Only events that carry a new config reload the page; other change events leave the
        // fields as they are.
        if (event.hasNewConfig()) {
            loadSettings();
        }
    }

    @Override
    public void open() {
        getEditor().selectPage(this);
    }

    @Override
    protected void setUp() {
        super.setUp();
        // Adds the page to the editor's shared config observer, so configChanged fires for this
        // page.
        getEditor().setConfigListener(this);
    }

    /**
     * Builds the page: components, listeners, the content panel, then the config values.
     */
    protected void initPage() {
        // Components exist before listeners are attached and before the panel lays them out.
        // Settings then load into the built fields, and refreshState runs last so the enabled
        // states match the loaded values.
        createComponents();
        addListeners();
        setLayout(new BorderLayout());
        add(createContentPanel(), BorderLayout.CENTER);
        loadSettings();
        refreshState();
    }

    protected void createComponents() {
    }

    protected void addListeners() {
    }

    protected abstract JPanel createContentPanel();

    public void reset() {
        refreshState();
    }

    /**
     * Each time the page is shown, its enabled states follow the edited config.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        refreshState();
    }

    /**
     * Updates enabled states after a control changed.
     */
    public void refreshState() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any action from a component that registered this page as its listener re-evaluates the
        // enabled states.
        refreshState();
    }

    /**
     * Shows the page with the given key and an error if the field is empty.
     */
    public boolean checkNotEmpty(String pageKey, JTextComponent field, String message) {
        // Short-circuit: a non-blank field returns true with no side effects; otherwise
        // showInputError runs and its false is returned. Text of only spaces, e.g. "  ", trims to
        // empty and fails.
        return !field.getText().trim().isEmpty() || showInputError(pageKey, field, message);
    }

    public boolean checkNotEmpty(String pageKey, TableSelector<?> selector, String message) {
        // A selector with no rows fails the same way a blank text field does.
        return !selector.getRows().isEmpty() || showInputError(pageKey, selector, message);
    }

    private boolean showInputError(String pageKey, JComponent component, String message) {
        // The page is shown before focusing, so the component belongs to the visible page when
        // focus is requested; the modal dialog then blocks until it is dismissed.
        getEditor().showPage(pageKey);
        component.requestFocusInWindow();
        JOptionPane.showMessageDialog(getWindow(), message, getTitle(), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    protected static JPanel createTitledPanel(String title, LayoutManager layout) {
        JPanel panel = TitledPanels.create(title);
        panel.setLayout(layout);
        return panel;
    }

    /**
     * Link to the editor's help topic, shown at the bottom of the page with the given key.
     */
    protected JComponent createHelpPanel(String pageKey) {
        // The link target is the editor's concept id, and the label's name is the page key plus
        // "Help", e.g. "javaHelp".
        MultilineLabel label = new MultilineLabel("<a href=\"" + getEditor().getConceptId() + "\">Help for this step</a>").enableHyperlinks();
        label.setName(pageKey + "Help");
        return label;
    }

    public ConfigEditor getEditor() {
        return (ConfigEditor)getOwner();
    }

    protected LauncherConfigBase getConfig() {
        return getEditor().getConfig();
    }

    protected File getConfigFile() {
        return getEditor().getConfigFile();
    }

    protected void saveConfigFile(File configFile) {
        getEditor().saveConfigFile(configFile);
    }

    @Nullable
    public FileChooser getFileChooser(boolean mustExist) {
        return getEditor().createFileChooser(mustExist);
    }

    @Nullable
    public DirectoryChooser getDirectoryChooser(boolean mustExist) {
        return getEditor().createDirectoryChooser(mustExist);
    }
}
