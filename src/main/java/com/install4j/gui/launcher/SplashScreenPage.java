/*
 * Edits whether the launcher shows a splash screen and which image file it uses. loadSettings and
 * saveSettings copy the check box and the trimmed path to and from SplashScreenConfig.
 * validatePage asks for a path only while the box is ticked. The browse button leads through
 * actionPerformed to chooseImage, which fills the field; loadPreview then reads the image once,
 * only to warn if it can't be decoded. Subclasses supply the accepted image extensions and can add
 * controls to the layout through addExtraControls.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.install4j.launcher.AlertDialogs;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.launcher2.LauncherFiles;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class SplashScreenPage extends AbstractConfigPage {
    private static final String PAGE_NAME = SplashScreenPage.class.getName();
    private JCheckBox showCheckBox;
    private JTextField imageField;
    private JButton browseButton;

    public SplashScreenPage(ConfigEditor editor) {
        super(editor, PAGE_NAME);
        initPage();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == browseButton) {
            chooseImage();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getTitle() {
        return "Configure splash screen";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        SplashScreenConfig splashScreenConfig = getConfig().getSplashScreenConfig();
        showCheckBox.setSelected(splashScreenConfig.isShow());
        imageField.setText(splashScreenConfig.getBitmapFile(false));
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        SplashScreenConfig splashScreenConfig = getConfig().getSplashScreenConfig();
        splashScreenConfig.setShow(showCheckBox.isSelected());
        splashScreenConfig.setBitmapFile(imageField.getText().trim());
    }

    @Override
    public boolean validatePage() {
        // An empty path passes while the splash screen is off; for example, an unticked box with
        // an empty field returns true without calling checkNotEmpty.
        return !showCheckBox.isSelected() || checkNotEmpty("splashScreen", imageField, "Please enter the image file for the splash screen");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        showCheckBox = new JCheckBox("Show splash screen");
        imageField = new com.welneria.internal.gui.text.VariableTextField();
        browseButton = FileChooserUtil.createChooseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        showCheckBox.addActionListener(this);
        browseButton.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        // Two columns: one for labels and one growing column for the field.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        HelpUtil.addWithHelpConstrained(showCheckBox, "spanx", panel,
                "Note that you cannot specify the <tt>-splash:</tt> VM parameter in the \"Java Invocation\" step, because " +
                        "this VM parameter is only parsed by the default Java launchers which are not invoked by the generated launchers." +
                        "<p>An exception is the argument <tt>-J-splash:none</tt> which can be used to disable the splash screen from the command line on Windows.</p>");
        panel.add(GuiUtil.linkTo(new JLabel("Image file:"), imageField), "gapleft " + LayoutGaps.getIndentGap());
        panel.add(FileChooserUtil.createChooserPanel(getEditor().createComponent(GuiUtil.linkTo(imageField, showCheckBox)), GuiUtil.linkTo(browseButton, imageField)), "growx");
        // This hook adds extra controls after the image row and before the help panel, which
        // starts a new row with a paragraph gap.
        addExtraControls(panel);
        panel.add(createHelpPanel("splashScreen"), "spanx, newline para");
        return panel;
    }

    /**
     * Gives subclasses access to the check box, for example for controls they add in
     * addExtraControls.
     */
    protected JCheckBox getShowCheckBox() {
        return showCheckBox;
    }

    protected void addExtraControls(JPanel panel) {
    }

    protected abstract String[] getImageExtensions();

    private void chooseImage() {
        // Opens in the page's config directory; a null result means nothing was chosen, and the
        // field keeps its value.
        File file = FileChooserUtil.chooseFile(getWindow(), getConfigFile(), "Choose image file for splash screen", getImageExtensions(), "image files", null);
        if (file != null) {
            // Saves the chosen file's folder as the start directory for the next chooser.
            saveConfigFile(file.getParentFile());
            imageField.setText(file.toString());
            loadPreview();
        }
    }

    private void loadPreview() {
        // Reads the path from the field rather than from the configuration, because the new value
        // is stored only later in saveSettings.
        File imageFile = LauncherFiles.resolveFile(imageField.getText().trim(), getConfig());
        BufferedImage image;
        try {
            // ImageIO.read returns null when no reader accepts the file and throws on I/O errors;
            // both cases end as null here and show the info dialog. The decoded image is not kept.
            image = ImageIO.read(imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            image = null;
        }
        if (image == null) {
            AlertDialogs.showInfo(getWindow(), "Invalid splash screen image", "The file " + imageFile.getPath() + " is not a valid image file.", 0);
        }
    }

}
