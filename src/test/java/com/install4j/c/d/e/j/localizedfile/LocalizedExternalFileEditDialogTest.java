/*
 * Opens the localized file editor the way the auto-update options panel does, through its files
 * button. The test fills in a release notes path for the principal language and for one added
 * language, then saves and reloads the project to check that both paths are stored. The panel is
 * built on the EDT. The button click runs as a started task because it doesn't return until the
 * dialog closes, and the test waits on that future before reading the dialog's result.
 */
package com.install4j.c.d.e.j.localizedfile;

import com.install4j.Install4JApplication;
import com.install4j.autoupdate.options.AutoUpdateOptionsPanel;
import com.install4j.b.b.classpath.Language;
import com.install4j.config.ProjectConfig;
import com.install4j.config.settings.AutoUpdateSettings;
import com.install4j.config.settings.ReleaseNotesFile;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.components.DialogOwner;
import com.welneria.internal.gui.DialogTestBase;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Window;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The localized file editor as the auto-update options open it for the release notes files.
 */
@Timeout(60)
class LocalizedExternalFileEditDialogTest extends DialogTestBase {
    @TempDir
    File dir;

    @Test
    void filesOfThePrincipalAndAnAdditionalLanguageAreSaved() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(new File(Install4JApplication.getInstance().getConfigDir(), "template.install4j").getPath());
        // Adds German next to the default languages so that the dialog's table has a row for it.
        project.getTemplates().getLanguageSettings().createDefaultLanguages().add(new Language(project, "de"));
        ProjectContext context = new ProjectContext(project);
        AutoUpdateSettings settings = project.getMedia().getAutoUpdateOptions();
        AutoUpdateOptionsPanel[] panel = new AutoUpdateOptionsPanel[1];
        GuiTestSupport.onEdt(() -> {
            // A one-element array lets the lambda hand the panel out of the EDT block.
            panel[0] = new AutoUpdateOptionsPanel(false, null, new DialogOwner() {
                @Override
                public Window getOwnerWindow() {
                    return null;
                }

                @Override
                public ProjectContext getFrame() {
                    return context;
                }
            }, null, context, context);
            panel[0].setSettings(settings);
        });
        CompletableFuture<Object> edit = GuiTestSupport.start(() -> {
            GuiTestSupport.find(panel[0], JButton.class, AutoUpdateOptionsPanel.FILES_BUTTON_NAME).doClick();
            return null;
        });
        LocalizedExternalFileEditDialog dialog = GuiTestSupport.waitForDialog(LocalizedExternalFileEditDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(dialog, JTextField.class, LocalizedExternalFileEditDialog.TEXT_FIELD_NAME).setText("notes/en.html");
            JTable table = GuiTestSupport.find(dialog, LocalizedFileSelector.class, null).getTable();
            // The principal language has its own text field, so the table holds only the added
            // language. Column 1 is that language's file path.
            assertEquals(1, table.getRowCount());
            table.setValueAt("notes/de.html", 0, 1);
            dialog.getOkButton().doClick();
        });
        // Waits for the click to finish, which happens once OK has closed the dialog.
        GuiTestSupport.get(edit);
        assertTrue(dialog.isChanged());

        File file = new File(dir, "p.install4j");
        project.createFile(file);
        Map<String, String> saved = new TreeMap<>();
        // Reloading from disk means only what was written counts. The TreeMap maps language id to
        // location, and map equality ignores order.
        for (ReleaseNotesFile notes : ProjectConfig.loadFromPath(file.getPath()).getMedia().getAutoUpdateOptions().getCommentFiles()) {
            saved.put(notes.getLanguageId(), notes.resolveLocation(false));
        }
        assertEquals(Map.of("en", "notes/en.html", "de", "notes/de.html"), saved);
    }
}
