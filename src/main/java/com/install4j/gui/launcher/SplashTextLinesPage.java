/*
 * Edits whether status and version text lines appear on the splash screen, and opens a dialog to
 * place them over the splash image. loadSettings and saveSettings move the check box and both
 * TextLinePanel contents to and from SplashScreenConfig, and updateEnabled ties the panels and
 * button to the check box. The button runs openPositionDialog, then loadSplashImage, then
 * applyImageSize. That last step reads the configured image, writes its width and height into the
 * splash config, and caches the image with its file timestamp. reset clears the cached timestamp
 * so the next dialog reads the file again.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.GuiUtil;
import com.install4j.launcher.AlertDialogs;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.splash.position.TextLinePanel;
import com.install4j.splash.position.TextPositionDialog;
import com.install4j.launcher2.LauncherFiles;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public class SplashTextLinesPage extends AbstractConfigPage {
    /**
     * Label of the button that opens the position dialog.
     */
    public static final String BUTTON_LABEL = "Position Text Lines Visually";
    private static final String PAGE_NAME = SplashTextLinesPage.class.getName();
    /**
     * Last decoded splash image; it is reused between dialog openings while lastModified still
     * matches the file.
     */
    private Image splashImage;
    private JCheckBox showLinesCheck;
    private TextLinePanel statusLineField;
    private TextLinePanel versionLineField;
    private JButton positionButton;
    /**
     * Modification time of the file behind splashImage, set only after a successful read; 0 makes
     * the next check read the file again.
     */
    private long lastModified;

    public SplashTextLinesPage(ConfigEditor editor) {
        super(editor, PAGE_NAME);
        initPage();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == positionButton) {
            openPositionDialog();
        } else if (source == showLinesCheck) {
            updateEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getTitle() {
        return "Text lines on splash screen";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        SplashScreenConfig splashSettings = getSplashSettings();
        showLinesCheck.setSelected(splashSettings.isTextOverlay());
        statusLineField.loadSettings(splashSettings.getStatusLine());
        versionLineField.loadSettings(splashSettings.getVersionLine());
        // Syncs the enabled states after loading, because setSelected fires no action event.
        updateEnabled();
    }

    @Override
    public void reset() {
        // Clearing the timestamp makes the next loadSplashImage read the image again and rewrite
        // the stored size, unless the file itself reports a time of 0.
        lastModified = 0L;
        super.reset();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        SplashScreenConfig splashSettings = getSplashSettings();
        splashSettings.setTextOverlay(showLinesCheck.isSelected());
        statusLineField.saveSettings(splashSettings.getStatusLine());
        versionLineField.saveSettings(splashSettings.getVersionLine());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        showLinesCheck = new JCheckBox("Show lines with text on the splash screen");
        // The status panel shows getStatusHint, which subclasses can override; the version panel
        // gets a null hint.
        statusLineField = new TextLinePanel(this, "Initial:", "status text line", getStatusHint());
        versionLineField = new TextLinePanel(this, "Text:", "version text line", null);
        positionButton = new JButton(BUTTON_LABEL);
    }

    @NotNull
    @com.welneria.internal.annotations.Html
    protected String getStatusHint() {
        return "The status line on the splash screen can be dynamically updated with the API by calling <tt>Controller.writeMessage(...)</tt>";
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        positionButton.addActionListener(this);
        showLinesCheck.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        // Rows: the check box, the two titled line panels, then a paragraph gap before the button.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][][]para[]"));

        panel.add(showLinesCheck);
        panel.add(createLineRow("Status Line", statusLineField), "growx");
        panel.add(createLineRow("Version Line", versionLineField), "growx");

        panel.add(positionButton);
        return panel;
    }

    private JPanel createLineRow(String title, TextLinePanel fields) {
        JPanel panel = GuiUtil.createTitledPanel(title);
        panel.setLayout(new MigLayout("insets 0", "[grow]"));
        panel.add(fields, "growx");
        return panel;
    }

    private void updateEnabled() {
        boolean enabled = showLinesCheck.isSelected();
        statusLineField.setEnabled(enabled);
        versionLineField.setEnabled(enabled);
        positionButton.setEnabled(enabled);
    }

    private SplashScreenConfig getSplashSettings() {
        return getConfig().getSplashScreenConfig();
    }

    private void openPositionDialog() {
        // Passing false means the file is read only if it is missing or its time differs from the
        // cached one.
        loadSplashImage(false);
        // Stops when no image is available; otherwise the dialog gets the image together with both
        // line panels to position.
        if (splashImage == null) {
            return;
        }
        TextPositionDialog textPositionDialog = new TextPositionDialog(this, splashImage, statusLineField, versionLineField);
        textPositionDialog.setVisible(true);
    }

    private void loadSplashImage(boolean refetchImageSize) {
        String imageFile = getSplashSettings().getBitmapFile(true);
        if (imageFile.isEmpty()) {
            AlertDialogs.showInfo(getWindow(), "No splash screen image set",
                    "Please specify an image file in the previous step.", 0);
            return;
        }
        File file = LauncherFiles.resolveFile(imageFile, getConfig());
        // Reads again when asked to, when the file is missing (so the read fails and the user is
        // told), or when its timestamp changed. For example, a stored 1000 against a file time of
        // 2000 triggers a read, while 2000 against 2000 keeps the cached image.
        if (refetchImageSize || !file.exists() || lastModified != file.lastModified()) {
            applyImageSize(file);
        }
    }

    private void applyImageSize(File imageFile) {
        readImage(imageFile);
        if (splashImage == null) {
            AlertDialogs.showInfo(getWindow(), "Invalid splash screen image", "The file " + imageFile.getPath() + " is not a valid image file.", 0);
            return;
        }
        SplashScreenConfig splashScreenConfig = getConfig().getSplashScreenConfig();
        // Writes the pixel size into the config as a side effect of opening the dialog; for an
        // image decoded by ImageIO the size is known at once, so the observer is not waited on.
        splashScreenConfig.setWidth(splashImage.getWidth(this));
        splashScreenConfig.setHeight(splashImage.getHeight(this));
        // Set only after a successful read, so a failed read leaves the old timestamp in place.
        lastModified = imageFile.lastModified();
    }

    private void readImage(File imageFile) {
        try {
            // Exceptions are printed and turned into null, the same as ImageIO's own null for
            // unsupported formats, so callers test only splashImage.
            splashImage = ImageIO.read(imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            splashImage = null;
        }
    }
}
