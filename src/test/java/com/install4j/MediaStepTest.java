/*
 * Drives the media step of the main window (step index 4) through its add wizard and its copy and
 * rename buttons. Each test checks the names in the list and in the saved file, or that a new
 * project saved after adding a screen and media files repeats no id. openWizard selects the step,
 * opens the wizard with invokeLater so the test thread stays free, and picks the type by its
 * combo-box text. finish then presses the default button until the wizard closes. rendered reads
 * names through the list's renderer. savedMedia saves to the base class's p.install4j and reloads
 * it, so assertions see what a reload gives.
 */
package com.install4j;

import com.install4j.actions.NewProjectAction;
import com.install4j.association.ui.MsixOptionsPage;
import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.runtime.beans.screens.InstallationDirectoryScreen;
import com.install4j.searchsequence2.ApplicationInfoStep;
import com.welneria.internal.gui.EdtUtil;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.filter.Filters;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The media step: media files added through the wizard, their names in the list and the project,
 * copy and rename, and the ids of a new project.
 */
class MediaStepTest extends MainWindowTestBase {

    @Test
    void valuesTypedOnAPageLeftWithMoreOptionsAreSaved() throws Exception {
        // The first two Next clicks reach the MSIX options page, where the first text field is
        // filled. The value must survive leaving the page through "More options ..." instead of
        // Next.
        JDialog wizard = openWizard("Windows MSIX");
        JButton next = wizard.getRootPane().getDefaultButton();
        GuiTestSupport.onEdt(() -> {
            next.doClick();
            next.doClick();
            MsixOptionsPage page = GuiTestSupport.find(wizard, MsixOptionsPage.class, null);
            GuiTestSupport.find(page, JTextField.class, null).setText("Hello.App");
            ((JButton) find(page, "More options ...")).doClick();
            // A different title in the wizard's first content component shows that the options
            // page was really left.
            assertNotEquals(MsixOptionsPage.TITLE, ((JLabel) wizard.getContentPane().getComponent(0)).getText());
        });
        finish(wizard);

        assertEquals("Hello.App", ((MsixMedia) savedMedia().get(0)).getPackageIdentityName(false));
    }

    @Test
    void mediaFilesAreNamedAfterTheirTypeAndCopiesAndRenamesKeepNamesUnique() throws Exception {
        // The first media file takes the name of its type, "Windows".
        JList<?> list = addMedia("Windows");
        addMedia("Linux RPM");
        SwingUtilities.invokeAndWait(() -> {
            // Copying entry 0 twice gives "Copy of Windows", then "Copy of Windows 2", because the
            // first copy's name is already taken.
            list.setSelectedIndex(0);
            ((JButton) find(window.getSteps().get(4), "Copy")).doClick();
            ((JButton) find(window.getSteps().get(4), "Copy")).doClick();
        });
        assertEquals(List.of("Windows", "Linux RPM", "Copy of Windows", "Copy of Windows 2"), rendered(list));

        // invokeLater because the rename input is modal and would block the test thread until
        // answered.
        SwingUtilities.invokeLater(((JButton) find(window.getSteps().get(4), "Rename"))::doClick);
        JDialog input = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> ((JTextField) find(input, JTextField.class)).setText("Linux RPM"));
        // the name taken is refused and asked for again
        answer("OK");
        answer("OK");
        answer("Cancel");
        // Cancelling the repeated input leaves the first entry as "Windows", in the list and after
        // a save and reload.
        assertEquals("Windows", rendered(list).get(0));
        // The saved order matches the list order, copies included.
        assertEquals(List.of("Windows", "Linux RPM", "Copy of Windows", "Copy of Windows 2"),
                savedMedia().stream().map(media -> media.getName(false)).toList());
    }

    @Test
    void aNewProjectWithAnAddedScreenAndMediaFilesUsesNoIdTwice() throws Exception {
        ProjectConfig opened = window.getContext().getProject();
        // The new-project action asks where to open the project; "This Window" replaces the
        // project in the current window.
        SwingUtilities.invokeLater(() -> window.getContext().getAction(NewProjectAction.class).actionPerformed(null));
        answer("This Window");
        // Waits up to 5 s for the window's project object to change.
        for (int i = 0; i < 100 && window.getContext().getProject() == opened; i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> {
            // Each of the three application fields gets the text "1" before the screens step
            // (index 3) is selected and its tree's first row chosen for Add Screen.
            for (String field : List.of(ApplicationInfoStep.FULL_NAME_FIELD, ApplicationInfoStep.SHORT_NAME_FIELD, ApplicationInfoStep.VERSION_FIELD)) {
                ((BoundTextField) find(window, field)).setTextUntracked("1");
            }
            window.selectStep(window.getSteps().get(3));
            ((JTree) find(window, JTree.class)).setSelectionRow(0);
        });
        SwingUtilities.invokeLater(((JButton) find(window, "Add Screen..."))::doClick);
        JDialog catalog = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> ((JList<?>) find(catalog, JList.class)).setSelectedValue(InstallationDirectoryScreen.class.getName(), false));
        answer("OK");
        addMedia("Windows");
        addMedia("Linux RPM");
        // The new project has no file yet, so the save shows a chooser, answered below with
        // new.install4j.
        SwingUtilities.invokeLater(() -> window.saveProject(false));
        approveChooser(dir.resolve("new.install4j").toFile());

        Set<String> ids = new HashSet<>();
        // getDescendants with an element filter visits elements at every depth, not only the
        // root's children.
        for (Element element : new SAXBuilder().build(dir.resolve("new.install4j").toFile()).getRootElement().getDescendants(Filters.element())) {
            String id = element.getAttributeValue("id");
            // A repeated id makes add return false, and the failure names the element and the id.
            assertTrue(id == null || ids.add(id), element.getName() + " " + id);
        }
        // More than 20 ids ensures the uniqueness check covered the whole project, not a nearly
        // empty file.
        assertTrue(ids.size() > 20, ids.toString());
    }

    private JDialog openWizard(String type) throws Exception {
        SwingUtilities.invokeAndWait(() -> window.selectStep(window.getSteps().get(4)));
        SwingUtilities.invokeLater(((JButton) find(window.getSteps().get(4), "Add media file"))::doClick);
        JDialog wizard = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> {
            JComboBox<?> types = (JComboBox<?>) find(wizard, JComboBox.class);
            // Picks the first item whose text equals the type; a type no item shows makes
            // orElseThrow throw NoSuchElementException.
            types.setSelectedIndex(IntStream.range(0, types.getItemCount()).filter(i -> types.getItemAt(i).toString().equals(type)).findFirst().orElseThrow());
        });
        return wizard;
    }

    private JList<?> addMedia(String type) throws Exception {
        finish(openWizard(type));
        return (JList<?>) find(window.getSteps().get(4), JList.class);
    }

    // presses "Next" until the wizard closes
    private static void finish(JDialog wizard) throws Exception {
        // At most 40 presses. Each press runs on the event thread, while isShowing is checked on
        // the test thread between them.
        for (int i = 0; i < 40 && wizard.isShowing(); i++) {
            GuiTestSupport.onEdt(wizard.getRootPane().getDefaultButton()::doClick);
        }
        // Fails when 40 presses did not close the wizard.
        assertFalse(wizard.isShowing());
        // Lets the events queued by closing the wizard run before the caller reads the list.
        SwingUtilities.invokeAndWait(() -> { });
    }

    // the texts that the list shows (on the event thread, which paints with the same renderer)
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rendered(JList list) {
        ListCellRenderer renderer = list.getCellRenderer();
        return EdtUtil.callAndWait(() -> IntStream.range(0, list.getModel().getSize()).mapToObj(i -> {
            Component cell = renderer.getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
            // Drops a trailing " [ID n]" that the renderer appends, e.g. "Windows [ID 12]" becomes
            // "Windows".
            return ((JLabel) cell).getText().replaceAll(" \\[ID \\d+]$", "");
        }).toList());
    }

    private List<InstallerConfigBase> savedMedia() throws Exception {
        // saveProject must report success; the window's project is the file p.install4j that the
        // base class opened, so the reload reads that file.
        assertTrue(EdtUtil.callAndWait(() -> window.saveProject(false)));
        return ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getInstallers().getItems();
    }
}
