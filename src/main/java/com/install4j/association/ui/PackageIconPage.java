/*
 * Options page for the MSIX package icon: whether to use a custom PNG, the path of that PNG, and
 * whether and with which color the icon's transparent areas are filled. loadSettings and
 * saveSettings move these values between the controls and the frame's MsixMedia, converting the
 * color to and from a "#RRGGBB" string. Check box actions, color changes and a successful browse
 * call modified, which marks the frame as changed. isPageValid checks the icon path only while the
 * custom icon check box is selected.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.ColorComboBox;
import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.util.TextUtil;
import com.welneria.internal.util.ModificationListener;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PackageIconPage extends OptionsPage implements ModificationListener {
    public static final String TITLE = "Package icon";
    private static final String CLASS_NAME = PackageIconPage.class.getName();

    /**
     * Extension list handed to the file chooser together with the "PNG files" description.
     */
    private static final String[] PNG_EXTENSIONS = {"png"};

    private JCheckBox customizeCheck;
    private JTextField iconPathField;
    private JButton browseButton;
    private JComponent iconRow;
    private JCheckBox backgroundCheck;
    private ColorComboBox colorChooser;

    public PackageIconPage(InstallerFrame frame) {
        super(frame, CLASS_NAME);
        init();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Configure the package icon";
    }

    @Override
    public boolean isPageValid() {
        // The path is validated only while the custom icon check box is selected. With the box
        // cleared, a leftover or broken path does not block the page.
        if (customizeCheck.isSelected() && !validateField(iconPathField, "Choose a PNG file for the package icon.")) {
            return false;
        }
        return super.isPageValid();
    }

    private boolean validateField(JTextField field, String errorMessage) {
        // checkTextField runs first, and its failure ends validation; the PNG file test below runs
        // only when it passes.
        if (!checkTextField(CLASS_NAME, field, errorMessage)) {
            return false;
        }
        return checkPngFile(field, errorMessage);
    }

    private boolean checkPngFile(JTextField field, String errorMessage) {
        String path = field.getText().trim();
        // Empty text and text containing a variable are accepted here without touching the file
        // system.
        if (path.isEmpty() || containsVariable(path)) {
            return true;
        }
        // Otherwise the path must name an existing regular file and end in .png in any letter
        // case. So "icons/Logo.PNG" passes if that file exists, while an existing directory or a
        // .jpg file fails.
        if (!new File(path).isFile() || !path.toLowerCase().endsWith(".png")) {
            showValidationError(errorMessage, field);
            return false;
        }
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        customizeCheck = new JCheckBox("Customize package icon");
        customizeCheck.addActionListener(e -> modified());

        iconPathField = new VariableTextField();
        browseButton = FileChooserUtil.createChooseButton();
        browseButton.addActionListener(e -> {
            // A cancelled chooser returns null, which leaves both the path and the modified state
            // untouched.
            File file = FileChooserUtil.chooseFile(this, null, "Choose package icon (PNG)", PNG_EXTENSIONS, "PNG files", null);
            if (file != null) {
                iconPathField.setText(file.toString());
                modified();
            }
        });

        backgroundCheck = new JCheckBox("Customize package icon background color");
        backgroundCheck.addActionListener(e -> modified());
        colorChooser = new ColorComboBox();
        colorChooser.addActionListener(e -> modified());
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new MultilineLabel("The package icon is shown in the Windows installation dialog and in Start menu / taskbar tiles. When unchecked, the install4j standard icon is used."), "spanx, growx, wrap para");

        HelpUtil.addWithHelp(customizeCheck, "spanx", panel, "Use your own PNG instead of install4j's standard icon.");

        panel.add(GuiUtil.bindEnabled(new JLabel("Icon file:"), customizeCheck), "gapleft " + LayoutGaps.gap());
        iconRow = FileChooserUtil.createChooserPanel(wrapField(iconPathField), browseButton);
        // Kept in a field so loadSettings can set its enabled state from the loaded check box.
        GuiUtil.bindEnabled(iconRow, customizeCheck);
        HelpUtil.addWithHelp(iconRow, "growx", panel, "PNG file. Recommended size 310x310 px to fill the whole tile.");

        HelpUtil.addWithHelp(backgroundCheck, "spanx", panel, "Fills the transparent areas of the package icon with the chosen color. Overrides the default tile color of Windows.");

        panel.add(GuiUtil.bindEnabled(new JLabel("Background color:"), backgroundCheck), "gapleft " + LayoutGaps.gap());
        GuiUtil.bindEnabled(colorChooser, backgroundCheck);
        panel.add(colorChooser);

        return panel;
    }

    @Override
    public void modified() {
        getFrame().setModified(true);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        MsixMedia media = getConfig();
        customizeCheck.setSelected(media.isCustomizePackageIcon());
        iconPathField.setText(media.getPackageIconImageFile());
        backgroundCheck.setSelected(media.isCustomizeAppInstallerBackgroundColor());
        colorChooser.setSelectedColor(parseColor(media.getAppInstallerBackgroundColor()));
        // Enabled states are set directly from the loaded check boxes, so the icon row and color
        // chooser match the stored flags right away.
        iconRow.setEnabled(customizeCheck.isSelected());
        colorChooser.setEnabled(backgroundCheck.isSelected());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        MsixMedia media = getConfig();
        media.setCustomizePackageIcon(customizeCheck.isSelected());
        media.setPackageIconImageFile(iconPathField.getText().trim());
        media.setCustomizeAppInstallerBackgroundColor(backgroundCheck.isSelected());
        // The color is stored even while the background check box is cleared, so the chosen value
        // survives toggling the box off and on.
        media.setAppInstallerBackgroundColor(formatColor(colorChooser.getSelectedColor()));
    }

    /**
     * Returns black for null, for text without a leading '#', or for text that Color.decode
     * rejects. For example "#FF8800" gives red 255, green 136, blue 0, while "FF8800" gives black.
     */
    private static Color parseColor(String hex) {
        if (hex != null && hex.startsWith("#")) {
            try {
                return Color.decode(hex);
            } catch (NumberFormatException ignored) {
                return Color.BLACK;
            }
        }
        return Color.BLACK;
    }

    /**
     * Drops the alpha byte and writes six upper-case hex digits. A color with red 255, green 136,
     * blue 0 becomes "#FF8800", which parseColor reads back to the same color.
     */
    private static String formatColor(Color color) {
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        MsixMedia media = (MsixMedia) config;
        // An empty icon path is reported as the standard icon, whatever the Customized flag says.
        String iconImage = media.getPackageIconImageFile().isEmpty()
                ? "(install4j standard icon)"
                : TextUtil.format(media.getPackageIconImageFile());
        TableWriter.writeTable(writer, new String[][]{
                {"Customized", TableWriter.formatBoolean(media.isCustomizePackageIcon())},
                {"Icon image file", iconImage},
                {"Customize background color", TableWriter.formatBoolean(media.isCustomizeAppInstallerBackgroundColor())},
                {"Background color", TextUtil.format(media.getAppInstallerBackgroundColor())},
        });
    }

    private MsixMedia getConfig() {
        // The frame's media set must be an MsixMedia; any other type makes this cast throw
        // ClassCastException.
        return (MsixMedia) getFrame().getMediaSet();
    }
}
