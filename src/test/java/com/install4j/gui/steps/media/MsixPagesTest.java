/*
 * Drives the media-file wizard end to end in a real Swing dialog and checks what reaches the saved
 * project. Each test starts an add or edit on a MediaFileListModel off the event thread, because
 * that call blocks while the modal wizard is open. It then waits for the dialog and hands a
 * per-page callback to finish. finish reads each page title, lets the callback change that page's
 * components, and presses the default button until the dialog closes. The project is then written
 * to the temporary directory and checked either as raw text or by loading it back.
 */
package com.install4j.gui.steps.media;

import com.install4j.association.ui.*;
import com.install4j.config.LauncherConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.config.launcher2.ServiceEntry;
import com.install4j.config.launcher2.StartAccount;
import com.install4j.config.media.MsiProductIdType;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.editor.model.FormPanel;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.MediaFilesStep;
import com.welneria.internal.gui.DialogTestBase;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MsixPagesTest extends DialogTestBase {
    /**
     * JUnit creates a new directory for each test; the icon image and the saved project files are
     * written there.
     */
    @TempDir
    File dir;

    @Test
    void valuesSetOnMsixPagesAreSaved() throws Exception {
        // The service-mode launcher "svc" is added before "app", and the path-alias assertion
        // expects the first table row to belong to it.
        ProjectConfig project = MediaWizardTest.loadProject();
        Launcher2 launcher = new Launcher2(project);
        launcher.getExecutableSettings().getExecutableConfig().setName("svc");
        ((LauncherConfig)launcher.getExecutableSettings()).getLauncherEntry().setExecutableMode(ExecutableMode.SERVICE);
        project.getLaunchers().addItem(launcher);
        Launcher2 gui = new Launcher2(project);
        gui.getExecutableSettings().getExecutableConfig().setName("app");
        project.getLaunchers().addItem(gui);
        File icon = new File(dir, "icon.png");
        // Writes a blank 16x16 PNG so the icon path typed later points at a readable image file.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", icon);
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));

        // addElement does not return until the wizard closes, so it runs through
        // GuiTestSupport.start and its future is only joined after finish.
        CompletableFuture<Boolean> added = GuiTestSupport.start(model::addElement);
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        // The media type must be chosen on the first page, before any Next, because it decides
        // which pages follow.
        GuiTestSupport.onEdt(() -> MediaWizardTest.selectType(dialog, "Windows MSIX"));
        finish(dialog, title -> {
            switch (title) {
                case PackageIconPage.TITLE -> GuiTestSupport.onEdt(() -> {
                    Container page = GuiTestSupport.find(dialog, PackageIconPage.class, null);
                    // The customize checkbox is clicked before the path is typed; the saved text
                    // must show customizePackageIcon="true" right before the image path.
                    GuiTestSupport.find(page, JCheckBox.class, null).doClick();
                    GuiTestSupport.find(page, JTextField.class, null).setText(icon.getPath());
                });
                case ServicesPage.NAME -> GuiTestSupport.onEdt(() -> {
                    ServiceListPanel services = GuiTestSupport.find(dialog, ServiceListPanel.class, null);
                    // Selecting row 0 makes the detail controls apply to the first service; the
                    // typed name "Tcpip" must come out as a dependency element.
                    services.getTable().getSelectionModel().setSelectionInterval(0, 0);
                    GuiTestSupport.find(services, JCheckBox.class, null).doClick();
                    GuiTestSupport.find(services, JTextField.class, null).setText("Tcpip");
                });
                // Not wrapped in onEdt: addAssociation waits for the dialog it opens, which would
                // deadlock if it ran on the event thread.
                case FileAssociationsPage.TITLE -> {
                    AssociationPanel associations = GuiTestSupport.find(dialog, AssociationPanel.class, null);
                    addAssociation(associations, "FILE_ASSOCIATION", FileAssociationPanel.class, "myext", "My document");
                    addAssociation(associations, "URL_HANDLER", UrlHandlerPanel.class, "myscheme");
                }
                // Ticking column 0 of row 0 enables the path alias of the first launcher, whose id
                // the saved file must then contain.
                case PathAliasesPage.TITLE -> GuiTestSupport.onEdt(() -> GuiTestSupport.find(GuiTestSupport.find(dialog, PathAliasesPage.class, null), JTable.class, null).setValueAt(true, 0, 0));
                case AutoUpdatePage.TITLE -> GuiTestSupport.onEdt(() -> {
                    AutoUpdatePage page = GuiTestSupport.find(dialog, AutoUpdatePage.class, null);
                    GuiTestSupport.find(page, JTextField.class, null).setText("https://updates.example.org/app.appinstaller");
                    // The spinner value 7 must appear as updateCheckHours="7", directly after the
                    // update URL attribute.
                    GuiTestSupport.find(page, JSpinner.class, null).setValue(7);
                });
                // Pages without a case are left at their defaults and only advanced.
                default -> { }
            }
        });
        // Rethrows anything addElement threw, so a failure inside the wizard fails the test.
        GuiTestSupport.get(added);

        File file = new File(dir, "p.install4j");
        // The checks below search the raw saved text, so each one also fixes the order and
        // adjacency of the attributes it names.
        project.createFile(file);
        String saved = Files.readString(file.toPath());
        assertTrue(saved.contains("customizePackageIcon=\"true\" packageIconImageFile=\"" + icon.getPath() + "\""), "package icon");
        assertTrue(saved.contains("<pathAlias id=\"" + launcher.getId() + "\""), "path alias");
        assertTrue(saved.contains("<dependency name=\"Tcpip\""), "service");
        assertTrue(saved.contains("extension=\"myext\" description=\"My document\""), "file association");
        assertTrue(saved.contains("urlPattern=\"myscheme\""), "URL handler");
        assertTrue(saved.contains("appInstallerUrl=\"https://updates.example.org/app.appinstaller\" updateCheckHours=\"7\""), "App Installer");
    }

    @Test
    void selectingAServiceKeepsItsSavedAccountAndDependencies() throws Exception {
        ProjectConfig project = MediaWizardTest.loadProject();
        Launcher2 launcher = new Launcher2(project);
        launcher.getExecutableSettings().getExecutableConfig().setName("svc");
        ((LauncherConfig)launcher.getExecutableSettings()).getLauncherEntry().setExecutableMode(ExecutableMode.SERVICE);
        project.getLaunchers().addItem(launcher);
        // The media is built with one service that already carries a start account and a
        // dependency, so the wizard opens on existing values.
        MsixMedia msix = new MsixMedia(project);
        ServiceEntry service = new ServiceEntry(project, launcher.getId());
        service.setStartAccount(StartAccount.NETWORK_SERVICE);
        service.setDependencies(List.of("Tcpip"));
        msix.getServices().add(service);
        project.getInstallers().getItems().add(msix);
        // Index of the media just appended; editElement uses it, and so does the read-back after
        // the wizard closes.
        int index = project.getInstallers().getItems().size() - 1;
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        CompletableFuture<Boolean> edited = GuiTestSupport.start(() -> model.editElement(index));
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        finish(dialog, title -> GuiTestSupport.onEdt(() -> {
            if (title.equals(ServicesPage.NAME)) {
                // Only the row is selected and nothing is typed; selecting must not reset the
                // stored account or dependencies.
                GuiTestSupport.find(dialog, ServiceListPanel.class, null).getTable().getSelectionModel().setSelectionInterval(0, 0);
            }
        }));
        assertTrue(GuiTestSupport.get(edited));
        // Read from the in-memory project, not from a file, since this test only checks what the
        // wizard left in the model.
        ServiceEntry saved = ((MsixMedia)project.getInstallers().getItems().get(index)).getServices().get(0);
        assertEquals(StartAccount.NETWORK_SERVICE, saved.getStartAccount());
        assertEquals(List.of("Tcpip"), saved.getDependencies());
    }

    @Test
    void msiWrapperAndIntegrityCheckAreSaved() throws Exception {
        ProjectConfig project = MediaWizardTest.loadProject();
        WindowsInstallerMedia windows = new WindowsInstallerMedia(project);
        // The default is recorded so that one click can be checked as a toggle, whatever the
        // starting value is.
        boolean verify = windows.isVerifyIntegrity();
        project.getInstallers().getItems().add(windows);
        int index = project.getInstallers().getItems().size() - 1;
        MediaFileListModel model = new MediaFileListModel(new MediaFilesStep(new ProjectContext(project)));
        CompletableFuture<Boolean> edited = GuiTestSupport.start(() -> model.editElement(index));
        JDialog dialog = GuiTestSupport.waitForDialog(JDialog.class);
        finish(dialog, title -> GuiTestSupport.onEdt(() -> {
            switch (title) {
                // The checkbox is found by its text prefix among all checkboxes of the integrity
                // page, because it has no component name to search by.
                case "General" -> all(GuiTestSupport.find(dialog, IntegrityCheckPage.class, null), JCheckBox.class).stream().filter(b -> b.getText().startsWith("Verify integrity")).findFirst().orElseThrow().doClick();
                case MsiWrapperPage.TITLE -> {
                    MsiWrapperPage page = GuiTestSupport.find(dialog, MsiWrapperPage.class, null);
                    GuiTestSupport.find(page, JCheckBox.class, MsiWrapperPage.CREATE_MSI_CHECKBOX_NAME).doClick();
                    // The radio button whose text equals MsiProductIdType.CUSTOM's string form
                    // selects the custom product id, which enables the id field filled next.
                    all(page, JRadioButton.class).stream().filter(b -> b.getText().equals(MsiProductIdType.CUSTOM.toString())).findFirst().orElseThrow().doClick();
                    GuiTestSupport.find(page, JTextField.class, MsiWrapperPage.PRODUCT_ID_FIELD_NAME).setText("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");
                }
                default -> { }
            }
        }));
        assertTrue(GuiTestSupport.get(edited));

        File file = new File(dir, "w.install4j");
        project.createFile(file);
        // The file is loaded back, so the assertions cover both writing and parsing the saved
        // project.
        WindowsInstallerMedia saved = (WindowsInstallerMedia)ProjectConfig.loadFromPath(file.getPath()).getInstallers().getItems().get(index);
        assertTrue(saved.isMsi());
        assertEquals(MsiProductIdType.CUSTOM, saved.getMsiProductIdType());
        assertEquals("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}", saved.getMsiCustomProductId(false));
        // A single click flips the flag, so the saved value must be the opposite of the default
        // read before the wizard.
        assertEquals(!verify, saved.isVerifyIntegrity());
    }

    // adds an association of the given kind through the page's dialog, for the first launcher
    private static void addAssociation(AssociationPanel associations, String kind, Class<? extends FormPanel> panelType, String... values) throws Exception {
        // invokeLater, because doAdd opens a modal dialog and would block the caller until that
        // dialog closes.
        SwingUtilities.invokeLater(associations::doAdd);
        FileAssociationDialog dialog = GuiTestSupport.waitForDialog(FileAssociationDialog.class);
        GuiTestSupport.onEdt(() -> {
            // kind is the component name of the radio button that picks the association type;
            // clicking it brings up the panel of panelType.
            GuiTestSupport.find(dialog, JRadioButton.class, kind).doClick();
            // values fill the text fields of that panel in component order, starting with the
            // first; more values than fields throws IndexOutOfBoundsException.
            List<JTextField> fields = all(GuiTestSupport.find(dialog, panelType, null), JTextField.class);
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
            dialog.getRootPane().getDefaultButton().doClick();
        });
    }

    /**
     * Depth-first search in component order, hidden components included. A matching component is
     * added but not searched further, so matches nested inside it are not returned.
     */
    private static <C> List<C> all(Container container, Class<C> type) {
        List<C> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container child) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /**
     * Used instead of Consumer so page callbacks may throw checked exceptions, such as the ones
     * addAssociation declares.
     */
    private interface PageAction {
        void accept(String title) throws Exception;
    }

    // presses "Next" until the wizard closes, acting on each page first
    private static void finish(JDialog dialog, PageAction onPage) throws Exception {
        // The visited titles are kept only for the failure message at the end.
        List<String> titles = new ArrayList<>();
        // The default button is read once, so the same Next button has to stay the default on
        // every page.
        JButton next = dialog.getRootPane().getDefaultButton();
        // At most 40 pages; a wizard that never closes fails the final assertion instead of
        // looping forever.
        for (int i = 0; i < 40 && dialog.isShowing(); i++) {
            // The page title is taken from the JLabel that is the first child of the content pane,
            // read on the event thread.
            GuiTestSupport.onEdt(() -> titles.add(((JLabel)dialog.getContentPane().getComponent(0)).getText()));
            // The callback runs on the test thread; callbacks that touch components wrap that work
            // in onEdt themselves.
            onPage.accept(titles.get(i));
            GuiTestSupport.onEdt(next::doClick);
            // A short pause gives the dialog time to switch page or close before isShowing is
            // checked again.
            Thread.sleep(20);
        }
        // If the wizard is still open after 40 presses, the message lists every page title that
        // was seen.
        assertFalse(dialog.isShowing(), titles.toString());
    }
}
