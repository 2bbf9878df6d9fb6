/*
 * Drives the media file wizard through its dialog to check what gets stored in the project. Each
 * check starts addElement or editElement asynchronously, because the call returns only after the
 * wizard closes, then waits for the dialog and changes its controls on the event dispatch thread.
 * finish then presses the default button until the dialog goes away, and the check joins the
 * future. Most checks then write the project to a temporary file and load it again, so the results
 * are read as saved. selectType, loadProject, finish and addWithPage are the shared steps.
 */
package com.install4j.gui.steps.media;

import com.install4j.Install4JApplication;
import com.install4j.association.ui.MsixOptionsPage;
import com.install4j.config.MediaSetsConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.config.media.ContentFilesType;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.views.media.common.DataFilesPage;
import com.install4j.gui.views.media.common.PrincipalLanguagePage;
import com.install4j.steps.MediaFilesStep;
import com.install4j.ui.media.wizard.base.list.SettingsEditor;
import com.welneria.internal.gui.DialogTestBase;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MediaWizardTest extends DialogTestBase {
    @TempDir
    File dir;

    @Test
    void newMsixMediaFileIsSavedIntoProject() throws Exception {
        ProjectConfig project = loadProject();
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        // The future completes once the wizard closes; get further down joins it after the dialog
        // is finished.
        CompletableFuture<Boolean> added = GuiTestSupport.start(model::addElement);
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> selectType(dialog, "Windows MSIX"));
        List<String> titles = finish(dialog);
        GuiTestSupport.get(added);

        // The titles come from every page shown on the way through the wizard.
        assertTrue(titles.containsAll(List.of("General", "MSIX options", "Executable processing")), titles.toString());
        // MSIX runs no installer wizard, so there is no installer look and feel to set.
        assertFalse(titles.contains(SettingsEditor.TITLE), titles.toString());
        File file = new File(dir, "p.install4j");
        project.createFile(file);
        List<InstallerConfigBase> media = ProjectConfig.loadFromPath(file.getPath()).getInstallers().getItems();
        // A newly added media file is appended, so it is the last item of the reloaded project.
        assertInstanceOf(MsixMedia.class, media.get(media.size() - 1));
    }

    @Test
    void everyMediaTypeIsAddedAndEditedThroughTheWizardAndSaved() throws Exception {
        ProjectConfig project = loadProject();
        // The number of media files before the loop marks where the added ones begin, both in the
        // list and in the saved XML.
        int count = project.getInstallers().getItems().size();
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        for (int i = 0; i < MediaSetsConfig.getSupportedMediaSetNames().size(); i++) {
            int type = i;
            CompletableFuture<Boolean> added = GuiTestSupport.start(model::addElement);
            JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
            // Picks the i-th entry of the type combo box, so the loop adds one media file of each
            // entry in the box.
            GuiTestSupport.onEdt(() -> GuiTestSupport.find(dialog, JComboBox.class, null).setSelectedIndex(type));
            finish(dialog);
            GuiTestSupport.get(added);
        }
        // count + 5 is the sixth media file added by the loop; its first text field is renamed and
        // the edit must report success.
        CompletableFuture<Boolean> edited = GuiTestSupport.start(() -> model.editElement(count + 5));
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(dialog, JTextField.class, null).setText("edited_rpm"));
        finish(dialog);
        assertTrue(GuiTestSupport.get(edited));

        File file = new File(dir, "all.install4j");
        project.createFile(file);
        Element mediaSets = new SAXBuilder().build(file).getRootElement().getChild("mediaSets");
        // Skips the media sets present before the loop; the element names of the added ones must
        // match the supported names as a set, so order is ignored.
        List<String> saved = mediaSets.getChildren().stream().skip(count).map(Element::getName).toList();
        assertEquals(Set.copyOf(MediaSetsConfig.getSupportedMediaSetNames()), Set.copyOf(saved));
        assertEquals("edited_rpm", ProjectConfig.loadFromPath(file.getPath()).getInstallers().getItems().get(count + 5).getMediaFileName(false));
    }

    @Test
    void principalLanguageOverriddenOnItsPageIsSaved() throws Exception {
        InstallerConfigBase saved = addWithPage("Linux RPM", PrincipalLanguagePage.class,
                page -> GuiTestSupport.find(page, JCheckBox.class, null).doClick());
        assertTrue(saved.isOverridePrincipalLanguage());
    }

    @Test
    void downloadableDataFilesChosenOnTheDataFilesPageAreSaved() throws Exception {
        InstallerMediaBase saved = (InstallerMediaBase) addWithPage("Unix/Linux GUI installer", DataFilesPage.class, page -> {
            // Chooses downloadable data files and enters a download address in the first text
            // field of the page.
            GuiTestSupport.find(page, JComboBox.class, null).setSelectedItem(ContentFilesType.DOWNLOADABLE);
            GuiTestSupport.find(page, JTextField.class, null).setText("https://example.com/data/");
        });
        assertEquals(ContentFilesType.DOWNLOADABLE, saved.getContentFilesType());
        assertEquals("https://example.com/data/", saved.getDownloadUrl(false));
    }

    // adds a media file of the type, edits the page of the class on the way and returns the media
    // file as the saved project has it
    private <P extends OptionsPage> InstallerConfigBase addWithPage(String type, Class<P> pageClass, Consumer<P> edit) throws Exception {
        ProjectConfig project = loadProject();
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        CompletableFuture<Boolean> added = GuiTestSupport.start(model::addElement);
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> selectType(dialog, type));
        // The default button moves the wizard one page forward.
        JButton next = dialog.getRootPane().getDefaultButton();
        // Presses the default button until a page of the wanted class is found and showing, at
        // most 20 times; the pattern match also covers the case where no such page exists yet.
        for (int i = 0; i < 20 && !(GuiTestSupport.find(dialog, pageClass, null) instanceof OptionsPage page && page.isShowing()); i++) {
            GuiTestSupport.onEdt(next::doClick);
        }
        GuiTestSupport.onEdt(() -> edit.accept(GuiTestSupport.find(dialog, pageClass, null)));
        finish(dialog);
        GuiTestSupport.get(added);

        File file = new File(dir, "p.install4j");
        project.createFile(file);
        List<InstallerConfigBase> media = ProjectConfig.loadFromPath(file.getPath()).getInstallers().getItems();
        // The added media file is the last item of the reloaded project.
        return media.get(media.size() - 1);
    }

    @Test
    void editedWindowsMediaFileReplacesTheOldOne() throws Exception {
        ProjectConfig project = loadProject();
        WindowsInstallerMedia windows = new WindowsInstallerMedia(project);
        // Appended so its index is known before the wizard edits it.
        project.getInstallers().getItems().add(windows);
        int index = project.getInstallers().getItems().size() - 1;
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        CompletableFuture<Boolean> edited = GuiTestSupport.start(() -> model.editElement(index));
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> GuiTestSupport.find(dialog, JTextField.class, null).setText("setup_win"));
        List<String> titles = finish(dialog);

        assertTrue(GuiTestSupport.get(edited));
        assertTrue(titles.containsAll(List.of("General", "MSI wrapper", "JRE Bundle")), titles.toString());
        InstallerConfigBase saved = project.getInstallers().getItems().get(index);
        // Finishing an edit stores a new object in place of the old one, which then holds the new
        // file name.
        assertNotSame(windows, saved);
        assertEquals("setup_win", saved.getMediaFileName(false));
    }

    @Test
    void canceledWizardLeavesMediaFileAlone() throws Exception {
        ProjectConfig project = loadProject();
        WindowsInstallerMedia windows = new WindowsInstallerMedia(project);
        project.getInstallers().getItems().add(windows);
        int index = project.getInstallers().getItems().size() - 1;
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        CompletableFuture<Boolean> edited = GuiTestSupport.start(() -> model.editElement(index));
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(dialog, JTextField.class, null).setText("changed");
            // One press of the default button, then the button at index 2 in the same row, which
            // this check relies on to cancel the wizard.
            dialog.getRootPane().getDefaultButton().doClick();
            ((JButton)dialog.getRootPane().getDefaultButton().getParent().getComponent(2)).doClick();
        });

        // A canceled edit returns false and leaves the original object in place without the typed
        // name.
        assertFalse(GuiTestSupport.get(edited));
        assertSame(windows, project.getInstallers().getItems().get(index));
        assertNotEquals("changed", windows.getMediaFileName(false));
    }

    @Test
    void invalidPackageIdentityKeepsWizardOnMsixOptions() throws Exception {
        ProjectConfig project = loadProject();
        int count = project.getInstallers().getItems().size();
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        CompletableFuture<Boolean> added = GuiTestSupport.start(model::addElement);
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        JButton next = dialog.getRootPane().getDefaultButton();
        JLabel title = (JLabel)dialog.getContentPane().getComponent(0);
        GuiTestSupport.onEdt(() -> {
            selectType(dialog, "Windows MSIX");
            next.doClick();
            // The two presses move from the type page to the MSIX options page, where an invalid
            // package identity is entered.
            next.doClick();
            GuiTestSupport.find(GuiTestSupport.find(dialog, MsixOptionsPage.class, null), JTextField.class, null).setText("1App");
        });
        // Queued with invokeLater rather than run through onEdt, so the test thread is free to
        // poll for the error window that this press opens.
        SwingUtilities.invokeLater(next::doClick);
        Window error = null;
        // Polls every 50 ms for up to about 10 seconds for any other window that is showing.
        for (int i = 0; i < 200 && error == null; i++) {
            Thread.sleep(50);
            error = Arrays.stream(Window.getWindows()).filter(w -> w != dialog && w.isShowing()).findFirst().orElse(null);
        }
        assertNotNull(error);
        error.dispose();
        GuiTestSupport.onEdt(() -> {
            // After the error the wizard must still show the MSIX options page; the button at
            // index 2 of the button row then closes it without adding anything.
            assertEquals(MsixOptionsPage.TITLE, title.getText());
            ((JButton)next.getParent().getComponent(2)).doClick();
        });

        GuiTestSupport.get(added);
        // The list has the same size as before, so the rejected media file was never added.
        assertEquals(count, project.getInstallers().getItems().size());
    }

    static void selectType(JDialog dialog, String typeName) {
        JComboBox<?> typeBox = GuiTestSupport.find(dialog, JComboBox.class, null);
        // Selects the first item whose text equals the name; an unknown name makes orElseThrow
        // throw NoSuchElementException.
        typeBox.setSelectedIndex(IntStream.range(0, typeBox.getItemCount()).filter(i -> typeBox.getItemAt(i).toString().equals(typeName)).findFirst().orElseThrow());
    }

    static ProjectConfig loadProject() throws Exception {
        // Every check starts from the template project in the application's config directory.
        return ProjectConfig.loadFromPath(new File(Install4JApplication.getInstance().getConfigDir(), "template.install4j").getPath());
    }

    // presses "Next" until the wizard closes; the titles of the pages shown
    private static List<String> finish(JDialog dialog) throws Exception {
        List<String> titles = new ArrayList<>();
        JButton next = dialog.getRootPane().getDefaultButton();
        // Stops after 40 pages at most. The title label, component 0 of the content pane, is
        // recorded before each press, and the 20 ms pause gives the wizard time to move on or
        // close.
        for (int i = 0; i < 40 && dialog.isShowing(); i++) {
            GuiTestSupport.onEdt(() -> {
                titles.add(((JLabel)dialog.getContentPane().getComponent(0)).getText());
                next.doClick();
            });
            Thread.sleep(20);
        }
        assertFalse(dialog.isShowing());
        return titles;
    }
}
