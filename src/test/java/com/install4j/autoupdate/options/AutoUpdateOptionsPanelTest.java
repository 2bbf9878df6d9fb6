/*
 * Drives the auto-update options panel in a real Swing window. It checks that cancelling the
 * additional-attributes dialog leaves the settings' custom attribute list untouched. setUp builds
 * a fresh project, creates the panel on the event dispatch thread and binds it to the project's
 * auto-update settings. The test clicks the attributes button through a future, waits for the
 * dialog, adds an item and cancels on the event dispatch thread, then waits for the click to
 * finish.
 */
package com.install4j.autoupdate.options;

import com.welneria.internal.gui.GuiTestSupport;
import com.install4j.config.ProjectConfig;
import com.install4j.config.settings.AutoUpdateSettings;
import com.install4j.config.settings.CustomAttribute;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.components.DialogOwner;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AutoUpdateOptionsPanelTest {
    private AutoUpdateSettings settings;
    private AutoUpdateOptionsPanel panel;

    @BeforeAll
    static void showWindows() {
        // the program's launcher turns AWT headless unless the property is set
        System.setProperty("java.awt.headless", "false");
        GuiTestSupport.installServices();
    }

    @BeforeEach
    void setUp() throws Exception {
        ProjectConfig project = ProjectConfig.createRootElement();
        ProjectContext context = new ProjectContext(project);
        settings = project.getMedia().getAutoUpdateOptions();
        // Swing components are created and configured on the event dispatch thread, so the panel
        // is built there.
        GuiTestSupport.onEdt(() -> {
            panel = new AutoUpdateOptionsPanel(false, null, new DialogOwner() {
                @Override
                public Window getOwnerWindow() {
                    return null;
                }

                @Override
                public ProjectContext getFrame() {
                    return context;
                }
            }, null, context, context);
            panel.setSettings(settings);
        });
    }

    @Test
    void cancelKeepsTheAttributes() throws Exception {
        List<CustomAttribute> before = settings.getCustomAttributes();
        // The click runs through start, which returns a future, so the test thread can look for
        // the dialog while the click has not returned.
        CompletableFuture<Void> edit = clickAttributesButton();
        AdditionalAttributesDialog dialog = GuiTestSupport.waitForDialog(AdditionalAttributesDialog.class);
        GuiTestSupport.onEdt(() -> {
            // Adds an item first, so an unchanged list after Cancel shows the edit was discarded.
            GuiTestSupport.find(dialog, AdditionalAttributesSelector.class, null).addItem();
            dialog.getCancelButton().doClick();
        });
        // Waits for the click to return before checking the settings.
        GuiTestSupport.get(edit);
        // assertSame requires the very same list instance, not just equal contents, so Cancel must
        // not store a new list.
        assertSame(before, settings.getCustomAttributes());
    }

    private CompletableFuture<Void> clickAttributesButton() {
        return GuiTestSupport.start(() -> {
            // Finds the button by its component name, using the constant the panel exposes for it.
            GuiTestSupport.find(panel, JButton.class, AutoUpdateOptionsPanel.ATTRIBUTES_BUTTON_NAME).doClick();
            return null;
        });
    }
}
