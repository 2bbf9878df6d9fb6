/*
 * Adds a Windows archive media file through the wizard of the Media step, changes its look and
 * feel settings on the settings page, and checks both the saved XML and the reloaded project. The
 * add call runs through GuiTestSupport.start because it opens a modal wizard. The test thread then
 * clicks the wizard's default button until the wizard closes, and it edits only the page whose
 * title is SettingsEditor.TITLE. editPage also checks along the way which controls the override
 * checkbox and the dark mode choices enable.
 */
package com.install4j.laf.theme;

import com.install4j.Install4JApplication;
import com.install4j.config.ProjectConfig;
import com.install4j.editor.binding.UndoableTextField;
import com.install4j.runtime.installer.config.laf.DarkModeStrategy;
import com.install4j.runtime.installer.config.laf.FlatLafDarkTheme;
import com.install4j.steps.MainWindow;
import com.install4j.steps.MediaFilesStep;
import com.install4j.ui.media.wizard.base.list.SettingsEditor;
import com.welneria.internal.gui.DialogTestBase;
import com.welneria.internal.gui.GuiTestSupport;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The installer look and feel page of a new media file, opened from the Media step of the main window.
 */
@Timeout(60)
class LookAndFeelPanelTest extends DialogTestBase {
    /**
     * A fresh directory per test, holding the project file that is saved and parsed again.
     */
    @TempDir
    File dir;

    @Test
    void overriddenLookAndFeelIsSavedWithTheMediaFile() throws Exception {
        File file = new File(dir, "p.install4j");
        ProjectConfig template = ProjectConfig.loadFromPath(new File(Install4JApplication.getInstance().getConfigDir(), "template.install4j").getPath());
        template.getTemplates().setName("Hello");
        template.getTemplates().setShortName("hello");
        template.getTemplates().setVersion("1.0");
        template.createFile(file);
        ProjectConfig project = ProjectConfig.loadFromPath(file.getPath());
        // Media files already in the template; the new one is saved as child number index of
        // mediaSets.
        int index = project.getInstallers().getItems().size();
        // One-element array to carry the window out of the lambda run on the event thread.
        MainWindow[] window = new MainWindow[1];
        GuiTestSupport.onEdt(() -> {
            window[0] = new MainWindow(project);
            window[0].selectStep(window[0].getContext().getStep(MediaFilesStep.class));
        });
        MediaFilesStep step = window[0].getContext().getStep(MediaFilesStep.class);
        // add() opens a modal wizard and returns only after it closes, so it is started through
        // GuiTestSupport.start and its future is awaited after the click loop.
        CompletableFuture<Object> added = GuiTestSupport.start(() -> {
            step.getListModel().add();
            return null;
        });
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        // The default button is taken once and clicked on every page, so it has to stay the same
        // button until the wizard closes.
        JButton next = dialog.getRootPane().getDefaultButton();
        // The wizard's page title is read from the content pane's first component.
        JLabel title = (JLabel)dialog.getContentPane().getComponent(0);
        GuiTestSupport.onEdt(() -> {
            JComboBox<?> typeBox = GuiTestSupport.find(dialog, JComboBox.class, null);
            // The type is chosen by its display text; orElseThrow fails if no item is named
            // "Windows archive".
            typeBox.setSelectedIndex(IntStream.range(0, typeBox.getItemCount()).filter(i -> typeBox.getItemAt(i).toString().equals("Windows archive")).findFirst().orElseThrow());
        });
        // At most 40 clicks; the loop ends as soon as the wizard stops showing.
        for (int i = 0; i < 40 && dialog.isShowing(); i++) {
            GuiTestSupport.onEdt(() -> {
                if (title.getText().equals(SettingsEditor.TITLE)) {
                    editPage(GuiTestSupport.find(dialog, SettingsEditor.class, null));
                }
                next.doClick();
            });
        }
        // Waits for add() to return before saving, so the new media file is in the project.
        GuiTestSupport.get(added);
        boolean[] saved = new boolean[1];
        GuiTestSupport.onEdt(() -> saved[0] = window[0].saveProject(false));
        assertTrue(saved[0]);

        // Picks the media file by the index noted before the add, which assumes the new entry is
        // appended.
        Element media = new SAXBuilder().build(file).getRootElement().getChild("mediaSets").getChildren().get(index);
        Element laf = media.getChild("laf");
        // Element names in the file differ from the display text: "Windows archive" is stored as
        // windowsArchive.
        assertEquals("windowsArchive", media.getName());
        assertEquals("true", media.getAttributeValue("overrideLaf"));
        assertEquals("always_dark", laf.getAttributeValue("darkModeStrategy"));
        assertEquals("custom", laf.getAttributeValue("darkTheme"));
        assertEquals("themes/night.theme.json", laf.getAttributeValue("customDarkThemeName"));
        assertEquals("custom", laf.getAttributeValue("type"));
        assertEquals("com.example.NightLaf", laf.getAttributeValue("lookAndFeelHandlerClassName"));
        // The reloaded model must carry the same custom dark theme path as the XML.
        assertEquals("themes/night.theme.json", ProjectConfig.loadFromPath(file.getPath()).getInstallers().getItems().get(index).getLauncherSettings().getCustomDarkThemeName());
    }

    private static void editPage(SettingsEditor page) {
        JComboBox<?> lightTheme = GuiTestSupport.find(page, JComboBox.class, LookAndFeelPanel.LIGHT_THEME_COMBO_NAME);
        UndoableTextField darkThemeField = GuiTestSupport.find(page, UndoableTextField.class, LookAndFeelPanel.DARK_THEME_FIELD_NAME);
        // With the override not yet checked, the light theme combo is disabled; the first checkbox
        // on the page is the override checkbox.
        assertFalse(lightTheme.isEnabled());
        GuiTestSupport.find(page, JCheckBox.class, null).doClick();
        assertTrue(lightTheme.isEnabled());
        // Selection is by ordinal, so the combo items have to follow the order of
        // DarkModeStrategy.
        GuiTestSupport.find(page, JComboBox.class, LookAndFeelPanel.DARK_MODE_STRATEGY_COMBO_NAME).setSelectedIndex(DarkModeStrategy.ALWAYS_DARK.ordinal());
        // Always dark disables the light theme combo, and the dark theme path field stays disabled
        // until a custom dark theme is chosen.
        assertFalse(lightTheme.isEnabled());
        assertFalse(darkThemeField.isEnabled());
        // Likewise relies on the dark theme combo following the order of FlatLafDarkTheme.
        GuiTestSupport.find(page, JComboBox.class, LookAndFeelPanel.DARK_THEME_COMBO_NAME).setSelectedIndex(FlatLafDarkTheme.CUSTOM.ordinal());
        assertTrue(darkThemeField.isEnabled());
        darkThemeField.setTextDirect("themes/night.theme.json");
        JRadioButton custom = GuiTestSupport.find(page, JRadioButton.class, null);
        // Takes the last radio button among the first one's siblings; the saved type "custom"
        // shows that this is the custom look and feel option.
        custom = (JRadioButton)IntStream.range(0, custom.getParent().getComponentCount()).mapToObj(custom.getParent()::getComponent)
                .filter(c -> c instanceof JRadioButton).reduce((a, b) -> b).orElseThrow();
        custom.doClick();
        GuiTestSupport.find(page, UndoableTextField.class, LookAndFeelHandlerField.LOOK_AND_FEEL_FIELD_NAME).setTextDirect("com.example.NightLaf");
    }
}
