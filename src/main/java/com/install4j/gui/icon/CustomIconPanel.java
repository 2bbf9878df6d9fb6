/*
 * Swing panel that edits whether an icon is customized, which PNG images it is built from, and
 * whether Windows and macOS use a given ICO or ICNS file or generate one from the images. The
 * constructor builds, lays out and wires the widgets. populateFields copies the subclass's
 * settings into them, and collectSettings or applySettings reads them back into a new IconSettings
 * for the subclass. Every checkbox, radio and browse action recomputes which widgets are enabled
 * and reports a modification. addSummaryEntries and browseIcnsFile are static helpers that need no
 * panel instance.
 */
package com.install4j.gui.icon;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.fields.ExtendedTextField;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.welneria.internal.text.HtmlUtil;
import com.welneria.internal.util.ModificationListener;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.c.d.b.FileDialogs;
import com.install4j.gui.launcher.ExecutableConfigPanel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public abstract class CustomIconPanel extends JPanel implements ModificationListener, ActionListener {
    /**
     * Extension filter for the ICNS open dialog; the ICO dialog uses the launcher panel's
     * extension list instead.
     */
    private static final String[] ICNS_EXTENSIONS = new String[]{"icns"};
    public static final String CUSTOMIZE_ICON_CHECKBOX = "customizeIconCheckbox";
    private JCheckBox customizeCheckBox;
    private ImageFileSelector imageFileSelector;
    private JRadioButton generateWindowsRadio;
    private JRadioButton useIcoRadio;
    private ButtonGroup windowsGroup;
    private JTextField windowsIcoField;
    private JButton windowsBrowseButton;

    private JRadioButton generateMacRadio;
    private JRadioButton useIcnsRadio;
    private ButtonGroup macGroup;
    private JTextField macIcnsField;
    private JButton macBrowseButton;

    private ProjectContext project;

    /**
     * Appends label/value rows for a summary table. There is always one row with the formatted
     * flag, and three more only when custom is true: the images as an escaped HTML bullet list,
     * then each platform icon path or a note that it is generated. For example, custom false adds
     * one row, while custom true with a blank macIcon adds four rows, the last holding the
     * generate note. The icon strings are trimmed only when custom is true, so they must then be
     * non-null.
     */
    public static void addSummaryEntries(List<String[]> entries, boolean custom, String label, List<String> imageFiles, String windowsIcon, String macIcon) {
        entries.add(new String[]{label, TableWriter.formatBoolean(custom)});
        if (custom) {
            StringBuilder imageFilesBuilder = new StringBuilder();
            imageFilesBuilder.append("<ul>");
            for (String imageFile : imageFiles) {
                imageFilesBuilder.append("<li>").append(HtmlUtil.escape(imageFile)).append("</li>");
            }
            imageFilesBuilder.append("</ul>");
            entries.add(new String[]{"Cross-platform image files", imageFilesBuilder.toString()});
            entries.add(new String[]{"Windows icon file", windowsIcon.trim().isEmpty() ? "(generate from cross-platform image files)" : HtmlUtil.escape(windowsIcon)});
            entries.add(new String[]{"macOS icon file", macIcon.trim().isEmpty() ? "(generate from cross-platform image files)" : HtmlUtil.escape(macIcon)});
        }
    }

    /**
     * Layout adds the widgets made by createComponents, and listeners are attached to them last,
     * so the order matters. createComponents calls getCheckBoxLabel while this superclass
     * constructor runs, so implementations must not rely on subclass fields.
     */
    public CustomIconPanel(ProjectContext project) {
        this.project = project;
        createComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == customizeCheckBox || source == generateWindowsRadio || source == useIcoRadio || source == generateMacRadio || source == useIcnsRadio) {
            updateEnabledState();
        } else if (source == windowsBrowseButton) {
            chooseIcoFile();
        } else if (source == macBrowseButton) {
            browseIcnsFile(getParentWindow(), project, macIcnsField);
        }
        // Runs for every event here, including a browse dialog that was cancelled and left its
        // field unchanged.
        modified();
    }

    /**
     * Picks each platform radio by whether the stored path is blank after trimming: "app.ico"
     * selects the ICO radio, while "" or "  " selects generation. setSelected does not fire action
     * listeners, so the enabled state is refreshed explicitly at the end.
     */
    public void populateFields() {
        IconSettings iconSettings = getIconSettings();
        customizeCheckBox.setSelected(iconSettings.isCustomized());
        imageFileSelector.setFiles(iconSettings.getIconFiles());
        windowsIcoField.setText(iconSettings.getWindowsIcon());
        if (!windowsIcoField.getText().trim().isEmpty()) {
            useIcoRadio.setSelected(true);
        } else {
            generateWindowsRadio.setSelected(true);
        }
        macIcnsField.setText(iconSettings.getMacIcon());
        if (!macIcnsField.getText().trim().isEmpty()) {
            useIcnsRadio.setSelected(true);
        } else {
            generateMacRadio.setSelected(true);
        }
        updateEnabledState();
    }

    protected abstract IconSettings getIconSettings();

    protected abstract void setIconSettings(IconSettings iconSettings);

    protected abstract String getCheckBoxLabel();

    /**
     * isInputValid passes the message for the widget being checked; a false result makes the whole
     * panel input invalid.
     */
    protected abstract boolean validateField(JTextField field, String errorMessage);

    protected abstract boolean validateSelector(TableSelector selector, String errorMessage);

    public void applySettings() {
        setIconSettings(collectSettings());
    }

    /**
     * A platform path is kept, trimmed, only when its use-file radio is selected. Text left in a
     * field while the generate radio is on is saved as "". Example: ICO radio on with " a.ico "
     * yields "a.ico".
     */
    @NotNull
    public IconSettings collectSettings() {
        IconSettings iconConfig = new IconSettings();
        iconConfig.setCustomized(customizeCheckBox.isSelected());
        iconConfig.setIconFiles(imageFileSelector.getFiles());
        iconConfig.setWindowsIcon(useIcoRadio.isSelected() ? windowsIcoField.getText().trim() : "");
        iconConfig.setMacIcon(useIcnsRadio.isSelected() ? macIcnsField.getText().trim() : "");
        return iconConfig;
    }

    // Image files are only required when both platform icons are generated from them.
    public boolean isInputValid() {
        // When the checkbox is cleared, nothing is checked. Otherwise each selected use-file radio
        // requires its field to validate, and the && chain stops at the first failing check.
        return !customizeCheckBox.isSelected() ||
                (!generateWindowsRadio.isSelected() || !generateMacRadio.isSelected() || validateSelector(imageFileSelector, "Please enter the image files for the icon")) &&
                        (!useIcoRadio.isSelected() || validateField(windowsIcoField, "Please enter the Windows ICO file")) &&
                        (!useIcnsRadio.isSelected() || validateField(macIcnsField, "Please enter the macOS ICNS file"));
    }

    protected ProjectContext getProject() {
        return project;
    }

    private void createComponents() {
        customizeCheckBox = new JCheckBox(getCheckBoxLabel());
        customizeCheckBox.setName(CUSTOMIZE_ICON_CHECKBOX);
        imageFileSelector = new ImageFileSelector(project, this);

        generateWindowsRadio = new JRadioButton("Generate from cross-platform image files");
        useIcoRadio = new JRadioButton("Use ICO file:");
        windowsGroup = new ButtonGroup();
        windowsGroup.add(generateWindowsRadio);
        windowsGroup.add(useIcoRadio);
        windowsIcoField = new ExtendedTextField(" ");
        windowsBrowseButton = FileChooserUtil.createChooseButton();

        generateMacRadio = new JRadioButton("Generate from cross-platform image files");
        useIcnsRadio = new JRadioButton("Use ICNS file:");
        macGroup = new ButtonGroup();
        macGroup.add(generateMacRadio);
        macGroup.add(useIcnsRadio);
        macIcnsField = new ExtendedTextField(" ");
        macBrowseButton = FileChooserUtil.createChooseButton();
    }

    private void layoutComponents() {
        // One growing column with wrap, so the help-wrapped checkbox, the image table and the two
        // platform panels each take their own row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][][][]"));
        HelpUtil.addWithHelp(customizeCheckBox, this, "Add PNG image files of various sizes, recommended formats are 16x16, 32x32, 48x48 and 128x128. For the Apple App store, 256x256 and 512x512 with Retina variants are required as well.<p>Retina variants are added by creating files with an <tt>@2x.png</tt> ending and a double resolution next to the non-Retina image files. Those files should not be added explicitly, they will be picked up automatically by the icon compiler.</p>");
        JPanel filesPanel = createFilePanel();
        add(filesPanel, "growx");
        JPanel windowsPanel = createPlatformPanel("Windows", generateWindowsRadio, useIcoRadio, windowsIcoField, windowsBrowseButton, null);
        add(windowsPanel, "growx");
        // createPlatformPanel attaches this help text to the ICNS radio; the Windows panel passes
        // null and gets none.
        JPanel macPanel = createPlatformPanel("macOS", generateMacRadio, useIcnsRadio, macIcnsField, macBrowseButton, "To take advantage of the advanced features in macOS 26+ .icon files (created by the Icon Composer app), use the <tt>iconcompiler</tt> command line executable that ships with install4j to create <tt>.icns</tt> and <tt>.car</tt> files from <tt>.icon</tt> files. With a .car file, you glass backgrounds, tintable backgrounds, light and dark variants and transparency effects.<p>For backward compatibility, you always need a <tt>.icns</tt> file, so no separate entry for the <tt>.car</tt> file is provided. install4j will automatically pick up a <tt>.car</tt> file with the same name next to an <tt>.icns</tt> file.</p>");
        add(macPanel, "growx");
    }

    private void registerListeners() {
        customizeCheckBox.addActionListener(this);
        generateWindowsRadio.addActionListener(this);
        useIcoRadio.addActionListener(this);
        windowsBrowseButton.addActionListener(this);
        generateMacRadio.addActionListener(this);
        useIcnsRadio.addActionListener(this);
        macBrowseButton.addActionListener(this);
    }

    private JPanel createFilePanel() {
        JPanel filesPanel = new JPanel(new MigLayout("insets 5 0 10 0", "[grow]", "[][]"));
        filesPanel.add(imageFileSelector, "growx");
        return filesPanel;
    }

    /**
     * Two columns with no gap: both radios span the row, then the indented field grows in the
     * first column with the browse button at its right. Help text, when given, goes next to the
     * use-file radio. The field is added through the component the project context returns for it,
     * not directly.
     */
    private JPanel createPlatformPanel(String panelText, JRadioButton generateRadio, JRadioButton useRadio,
                                       JTextField field, JButton browseButton, @com.welneria.internal.annotations.Nullable String generateTooltip) {
        JPanel panel = GuiUtil.createTitledPanel(panelText);
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]0[]"));
        panel.add(generateRadio, "spanx");
        if (generateTooltip != null) {
            HelpUtil.addWithHelp(useRadio, "spanx", panel, generateTooltip);
        } else {
            panel.add(useRadio, "spanx");
        }
        panel.add(project.createComponent(field), "growx, gapleft " + LayoutGaps.getIndent());
        panel.add(browseButton);
        return panel;
    }

    /**
     * Everything below the checkbox is disabled when it is cleared. A path field and its browse
     * button are enabled only when the checkbox and that platform's use-file radio are both
     * selected; for example, checkbox on with the macOS generate radio leaves the ICNS field
     * disabled.
     */
    private void updateEnabledState() {
        boolean customizeSelected = customizeCheckBox.isSelected();
        boolean windowsCustom = customizeSelected && useIcoRadio.isSelected();
        boolean macCustom = customizeSelected && useIcnsRadio.isSelected();
        imageFileSelector.setEnabled(customizeSelected);
        generateWindowsRadio.setEnabled(customizeSelected);
        useIcoRadio.setEnabled(customizeSelected);
        generateMacRadio.setEnabled(customizeSelected);
        useIcnsRadio.setEnabled(customizeSelected);
        windowsIcoField.setEnabled(windowsCustom);
        windowsBrowseButton.setEnabled(windowsCustom);
        macIcnsField.setEnabled(macCustom);
        macBrowseButton.setEnabled(macCustom);
    }

    /**
     * A cancelled dialog returns null and leaves the field text as it was.
     */
    private void chooseIcoFile() {
        File file = FileDialogs.showOpenDialog(getParentWindow(), project, "Choose ICO file", ExecutableConfigPanel.ICON_EXTENSIONS, "Icon files");
        if (file != null) {
            windowsIcoField.setText(file.toString());
        }
    }

    /**
     * Returns null when the panel is not inside a window, and the dialogs then receive that null
     * as parent.
     */
    protected Window getParentWindow() {
        return (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    }

    /**
     * Static, so other panels can fill any text field with an ICNS path; a null dialog result
     * changes nothing.
     */
    public static void browseIcnsFile(Component parent, ProjectContext project, JTextField field) {
        File file = FileDialogs.showOpenDialog(parent, project, "Choose ICNS file", ICNS_EXTENSIONS, "ICNS files");
        if (file != null) {
            field.setText(file.toString());
        }
    }
}
