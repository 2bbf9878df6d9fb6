/*
 * Drives each sub-step of the first top-level step of the main window (application info, JRE
 * bundle modules, Java search sequence, languages and project options) and checks the text of the
 * saved project file. Dialogs opened by actions are started with invokeLater and found with
 * waitForDialog; message boxes are closed by dismissMessage, which returns their text. One test
 * builds a Windows installer with a second language and searches its bytes for the German
 * messages. writeJdk creates a JDK home in the test directory, and the jdk.standin.home property
 * points at it until resetJdk clears it.
 */
package com.install4j.steps;

import com.install4j.Install4JApplication;
import com.install4j.actions.BuildAction;
import com.install4j.config.ProjectConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.jdk.ui.*;
import com.install4j.searchsequence.*;
import com.install4j.searchsequence.language.LanguageSelectionDialog;
import com.install4j.searchsequence.language.LanguageSelector;
import com.install4j.searchsequence2.*;
import com.install4j.runtime.installer.platform.win32.Common;
import com.welneria.internal.gui.ListSelectionDialog;
import com.welneria.internal.gui.text.OutputTextPane;
import nativetemplates.RuntimeJar;
import nativetemplates.WindowsTemplates;

import java.awt.Container;
import java.awt.Window;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.*;

import org.junit.jupiter.api.*;

import static com.welneria.internal.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

// edits the sub-steps of the General Settings step in the main window and saves the project
class GeneralSettingsStepTest extends StepsTestBase {
    /**
     * Runs after every test, so a JDK home set by one test does not reach the next.
     */
    @AfterEach
    void resetJdk() {
        System.clearProperty("jdk.standin.home");
    }

    @Test
    void applicationInfoIsSaved() throws Exception {
        WizardStep page = select(0);
        // A single space counts as no short name, so saving is refused with a message.
        onEdt(() -> find(page, BoundTextField.class, ApplicationInfoStep.SHORT_NAME_FIELD).setTextUntracked(" "));
        // saveProject shows a modal message and does not return until it closes, so it runs
        // through start and is checked after dismissMessage.
        var refused = start(() -> window.saveProject(false));
        assertEquals("Please enter the short name of the application.", dismissMessage());
        assertFalse(get(refused));
        // Map.of has no defined iteration order, which does not matter because each entry fills a
        // separate field.
        onEdt(() -> Map.of(ApplicationInfoStep.SHORT_NAME_FIELD, "acme", ApplicationInfoStep.VERSION_FIELD, "2.5", ApplicationInfoStep.PUBLISHER_FIELD, "Acme",
                ApplicationInfoStep.PUBLISHER_WEB_FIELD, "https://acme.test").forEach((name, text) -> find(page, BoundTextField.class, name).setTextUntracked(text)));
        // The id is read from the project because the expected XML must contain it verbatim.
        String id = window.getContext().getProject().getTemplates().getApplicationId(false);
        String file = save();
        // The assertion also fixes the attribute order of the saved application element.
        assertTrue(file.contains("<application name=\"Hello\" applicationId=\"" + id + "\" shortName=\"acme\" publisher=\"Acme\" publisherWeb=\"https://acme.test\" version=\"2.5\""), file);
    }

    @Test
    void jreBundleReleaseAndModulesAreSaved() throws Exception {
        System.setProperty("jdk.standin.home", writeJdk().toString());
        WizardStep page = select(1);
        // Row 0 of the provider tree is chosen; the saved file names it as jdkProviderId Adoptium.
        ProviderDialog providers = open(() -> find(page, JButton.class, JdkProviderPanel.CHOOSER_BUTTON_NAME).doClick(), ProviderDialog.class);
        onEdt(() -> {
            find(providers, JTree.class, null).setSelectionRow(0);
            providers.getOkButton().doClick();
        });
        ModuleEntryDialog entryDialog = open(find(page, ModuleElementList.class, null)::doAdd, ModuleEntryDialog.class);
        onEdt(() -> {
            // Comma-separated names add one module element each, as the saved file shows.
            find(entryDialog, JTextField.class, ModuleSelectionEditor.MODULE_TEXT_FIELD_NAME).setText("java.sql,java.naming");
            entryDialog.getOkButton().doClick();
        });
        // the project has the default module set already
        open(find(page, ModuleElementList.class, null)::doAdd, ModuleEntryDialog.class);
        onEdt(() -> {
            // Adding the default module set a second time is refused, and the message text is
            // checked below.
            find(entryDialog, JRadioButton.class, ModuleEntryType.DEFAULT_MODULES.getKey()).doClick();
            entryDialog.getOkButton().doClick();
        });
        assertEquals("This entry can only be contained once in the list of module elements.", dismissMessage());
        ListSelectionDialog<?> included = open(() -> find(page, JButton.class, IncludedModulesButton.BUTTON_NAME).doClick(), ListSelectionDialog.class);
        // java.sql needs java.logging and java.xml; the runtime needs java.desktop
        assertTrue(Collections.list(included.getListModel().elements()).containsAll(List.of("java.desktop", "java.logging", "java.sql", "java.xml")));
        // Disposing closes the list without confirming it; it was opened only to read its model.
        onEdt(included::dispose);
        String file = save();
        // The release comes from the JAVA_VERSION line that writeJdk put in the release file.
        assertTrue(file.contains("<jreBundles jdkProviderId=\"Adoptium\" release=\"17.0.99\">"), file);
        // The expected text also fixes the newline and eight-space indentation of the module
        // elements.
        assertTrue(file.contains("<module name=\"java.sql\" />\n        <module name=\"java.naming\" />"), file);
    }

    @Test
    void editingAModuleIntoSeveralNamesInsertsTheNewOnesInOrderAfterIt() throws Exception {
        ModuleElementList list = find(select(1), ModuleElementList.class, null);
        ModuleEntryDialog entryDialog = open(list::doAdd, ModuleEntryDialog.class);
        onEdt(() -> {
            find(entryDialog, JTextField.class, ModuleSelectionEditor.MODULE_TEXT_FIELD_NAME).setText("java.sql,java.naming");
            entryDialog.getOkButton().doClick();
        });
        // The last element is java.naming, the second of the two names just added.
        onEdt(list::selectLast);
        // java.sql is listed already and is skipped
        open(list::editItem, ModuleEntryDialog.class);
        onEdt(() -> {
            find(entryDialog, JTextField.class, ModuleSelectionEditor.MODULE_TEXT_FIELD_NAME).setText("java.naming,java.logging,java.sql,java.xml");
            entryDialog.getOkButton().doClick();
        });
        // read on the event thread once the edit is done; the default module set stays first
        assertEquals(List.of("java.sql", "java.naming", "java.logging", "java.xml"), get(start(() -> list.getElements().stream().skip(1).map(Object::toString).toList())));
    }

    @Test
    void searchSequenceAndJavaVersionsAreSaved() throws Exception {
        WizardStep page = select(2);
        onEdt(() -> {
            // replaceSelection inserts the text at the caret, like typed input.
            find(page, JTextField.class, SearchSequenceStep.MINIMUM_VERSION_FIELD).replaceSelection("11");
            find(page, JTextField.class, SearchSequenceStep.MAXIMUM_VERSION_FIELD).replaceSelection("21");
        });
        SearchSequenceEditor editor = find(page, SearchSequenceEditor.class, null);
        // Directory and environment variable entries get their text in the text field of their
        // source's panel.
        addEntry(editor, SearchSource.DIRECTORY, DirectorySearchEntry.class, "jre");
        addEntry(editor, SearchSource.ENVVAR, EnvVariableSearchEntry.class, "MY_JAVA_HOME");
        // the default sequence holds the registry entry already
        addEntry(editor, SearchSource.REGISTRY, null, null);
        assertEquals("This entry can only be contained once in the search sequence.", dismissMessage());
        String file = save();
        assertTrue(file.contains("javaMinVersion=\"11\" javaMaxVersion=\"21\""), file);
        // The default sequence is installations, registry, JAVA_HOME and JDK_HOME; the two new
        // entries follow in the order they were added.
        assertTrue(file.contains("<searchSequence>\n      <installations />\n      <registry />\n      <envVar name=\"JAVA_HOME\" />\n"
                + "      <envVar name=\"JDK_HOME\" />\n      <directory location=\"jre\" />\n      <envVar name=\"MY_JAVA_HOME\" />\n    </searchSequence>"), file);
        // Four default entries plus the two added ones make six after reloading.
        assertEquals(6, ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getTemplates().getRuntimeSettings().getEntries().size());
    }

    @Test
    void languagesAreSaved() throws Exception {
        WizardStep page = select(3);
        Path chosen = dir.resolve("custom_en.utf8");
        // The "..." button of the global file panel opens a file chooser for the principal
        // language's custom localization file.
        JDialog chooser = open(() -> click(find(page, JPanel.class, LanguagesStep.GLOBAL_FILE_EDITOR_PANEL), "..."), JDialog.class);
        onEdt(() -> {
            find(chooser, JFileChooser.class, null).setSelectedFile(chosen.toFile());
            find(chooser, JFileChooser.class, null).approveSelection();
        });
        // the shipped list offers a second language
        LanguageSelectionDialog dialog = open(find(page, LanguageSelector.class, null)::doAdd, LanguageSelectionDialog.class);
        onEdt(() -> {
            // setSelectedValue selects by equals, so the registry's language object picks the
            // German entry.
            dialog.getList().setSelectedValue(LanguageRegistry.getInstance().findLanguage("de"), false);
            dialog.getOkButton().doClick();
        });
        onEdt(() -> {
            JTable table = find(page, LanguageSelector.class, null).getTable();
            // The assertion shows row 0 is the added German language; column 1 holds its
            // localization file, and stopCellEditing commits the typed text.
            table.editCellAt(0, 1);
            find((Container) table.getEditorComponent(), JTextField.class, null).setText("messages_de.properties");
            table.getCellEditor().stopCellEditing();
        });
        String file = save();
        assertTrue(file.contains("<principalLanguage id=\"en\" customLocalizationFile=\"" + chosen + "\" />\n      <additionalLanguages>\n"
                + "        <language id=\"de\" customLocalizationFile=\"messages_de.properties\" />"), file);
    }

    @Test
    void aSecondLanguageIsBuiltIntoTheWindowsInstaller() throws Exception {
        Install4JApplication application = Install4JApplication.getInstance();
        // The native templates and the runtime jar are written into the application's resource and
        // lib directories before anything is built.
        WindowsTemplates.main(new String[] {application.getResourceDir().getPath(), Common.getWinLibraryFilename(0)});
        RuntimeJar.main(new String[] {application.getLibDirectory().getPath()});
        ProjectConfig project = window.getContext().getProject();
        project.getTemplates().setMediaDir(dir.resolve("media").toString());
        project.getMedia().loadDefaultStyles();
        WindowsInstallerMedia media = new WindowsInstallerMedia(project);
        media.initDefaults();
        media.getCachedDescriptor().setSource(JreBundleSource.NONE);
        project.getInstallers().addItem(media);
        LanguageSelectionDialog dialog = open(find(select(3), LanguageSelector.class, null)::doAdd, LanguageSelectionDialog.class);
        onEdt(() -> {
            dialog.getList().setSelectedValue(LanguageRegistry.getInstance().findLanguage("de"), false);
            dialog.getOkButton().doClick();
        });
        onEdt(() -> {
            window.selectStep(window.getSteps().get(6));
            window.getContext().getAction(BuildAction.class).actionPerformed(null);
        });
        OutputTextPane output = find(window, OutputTextPane.class, null);
        // Polls every 50 ms for at most 400 rounds, about 20 seconds. A timeout falls through to
        // the assertions, whose message then shows the build log.
        for (int i = 0; i < 400 && !output.getText().contains("Build completed"); i++) {
            Thread.sleep(50);
        }
        // The file name comes from the short name hello, the platform and version 1.0; decoding as
        // UTF-8 is only for searching the embedded text.
        String installer = new String(Files.readAllBytes(dir.resolve("media/hello_windows-x64_1_0.exe")), StandardCharsets.UTF_8);
        assertTrue(installer.contains("<variable id=\"de\" name=\"German\" messageFile="), output.getText());
        assertTrue(installer.contains("UninstallerMenuEntry={0} deinstallieren"), "the German messages");
    }

    @Test
    void projectOptionsTakeEffectWhenSaving() throws Exception {
        // An absolute media directory under the test directory gives the relative-path option
        // something to rewrite.
        window.getContext().getProject().getTemplates().setMediaDir(dir.resolve("media").toString());
        // Read before the backup option is switched on, so it must equal the backup file written
        // by the next save.
        String before = Files.readString(dir.resolve("p.install4j"));
        ProjectOptionsStep page = window.getContext().getStep(ProjectOptionsStep.class);
        onEdt(() -> {
            window.getSteps().get(0).selectSubStep(page);
            find(page, JCheckBox.class, ProjectOptionsStep.ALL_PATHS_RELATIVE_CHECKBOX).doClick();
            find(page, JCheckBox.class, ProjectOptionsStep.BACKUP_ON_SAVE_CHECKBOX).doClick();
        });
        // With all paths relative, the media directory is saved relative to the project file, as
        // media.
        assertTrue(save().contains("mediaDir=\"media\""));
        assertEquals(before, Files.readString(dir.resolve("p.install4j~")));
        // saved elsewhere, the relative paths follow the file
        Path other = Files.createDirectories(dir.resolve("sub")).resolve("q.install4j");
        var saveAs = start(() -> window.saveProject(true));
        JFileChooser chooser = find(waitForDialog(JDialog.class), JFileChooser.class, null);
        onEdt(() -> {
            chooser.setSelectedFile(other.toFile());
            chooser.approveSelection();
        });
        assertTrue(get(saveAs));
        // Seen from sub/q.install4j, the same media directory becomes ../media.
        assertTrue(Files.readString(other).contains("mediaDir=\"../media\""));
    }

    private WizardStep select(int index) throws Exception {
        // Sub-steps always come from top-level step 0; the index picks one of its children.
        AbstractStep step = window.getSteps().get(0);
        onEdt(() -> step.selectSubStep(step.getChildren().get(index)));
        return step.getChildren().get(index);
    }

    // runs the action on the event thread and waits for the modal dialog it opens
    private static <D extends JDialog> D open(Runnable action, Class<D> type) throws Exception {
        // invokeLater returns at once even though the action then blocks in its modal dialog, so
        // waitForDialog can look for that dialog.
        SwingUtilities.invokeLater(action);
        return waitForDialog(type);
    }

    // closes the message that shows up next and returns its text
    private static String dismissMessage() throws Exception {
        // Each pass over all windows that finds no message sleeps 50 ms, for up to 200 passes
        // (about 10 seconds), before failing with an AssertionError.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                // Only a showing dialog that contains an option pane counts as a message.
                JOptionPane pane = window.isShowing() && window instanceof JDialog dialog ? find(dialog, JOptionPane.class, null) : null;
                if (pane != null) {
                    onEdt(window::dispose);
                    return pane.getMessage().toString();
                }
            }
        }
        throw new AssertionError("no message");
    }

    private static void addEntry(SearchSequenceEditor editor, SearchSource source, Class<? extends JPanel> panelClass, String text) throws Exception {
        SearchSequenceEntryDialog dialog = open(editor::doAdd, SearchSequenceEntryDialog.class);
        onEdt(() -> {
            find(dialog, JRadioButton.class, source.getKey()).doClick();
            // Sources without a panel, such as the registry, need no text.
            if (panelClass != null) {
                find(find(dialog, panelClass, null), JTextField.class, null).setText(text);
            }
            dialog.getOkButton().doClick();
        });
    }

    private String save() throws Exception {
        // Fails the test if saveProject refuses to save, then returns the saved file as text.
        assertTrue(get(start(() -> window.saveProject(false))));
        return Files.readString(dir.resolve("p.install4j"));
    }

    // a JDK home whose jmods hold the module descriptors of the running JDK
    private Path writeJdk() throws Exception {
        Files.createDirectories(dir.resolve("jdk/jmods"));
        // This gives the JDK version 17.0.99, which the saved jreBundles element shows.
        Files.writeString(dir.resolve("jdk/release"), "JAVA_VERSION=\"17.0.99\"\n");
        // java.sql brings java.logging, java.transaction.xa and java.xml, and java.desktop brings
        // java.datatransfer and java.prefs, so these descriptors resolve among themselves.
        for (String module : List.of("java.base", "java.datatransfer", "java.desktop", "java.logging", "java.prefs", "java.sql", "java.transaction.xa", "java.xml")) {
            try (OutputStream out = Files.newOutputStream(dir.resolve("jdk/jmods/" + module + ".jmod")); ZipOutputStream zip = new ZipOutputStream(out)) {
                // A jmod file begins with the bytes J, M, 1, 0 ahead of its zip data, so they are
                // written to the raw stream before the first zip entry.
                out.write(new byte[] {'J', 'M', 1, 0});
                zip.putNextEntry(new ZipEntry("classes/module-info.class"));
                // The module descriptor is copied from the running JDK through the jrt file
                // system.
                zip.write(Files.readAllBytes(Path.of(URI.create("jrt:/" + module + "/module-info.class"))));
            }
        }
        return dir.resolve("jdk");
    }
}
