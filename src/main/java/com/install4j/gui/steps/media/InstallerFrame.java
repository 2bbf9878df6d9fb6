/*
 * Runs the modal media file wizard for one media set. showFor builds the dialog, then either
 * offers a type choice or asks MediaPageFactory for the handler of the given media set and opens
 * its pages as cards of a CardLayout. Next checks and saves the shown page through leavePage and
 * moves on, and on the last page it closes with canceled set to false; Back moves without
 * checking. Pages call back into the frame to jump to other pages or reach their child pages. Call
 * setMediaSet before showFor, and read isCanceled and getMediaSet after it returns.
 */
package com.install4j.gui.steps.media;

import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.MediaFilesStep;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The media file wizard: shows the option pages of the page handler for one media set, one after
 * the other. A new media set starts with the choice of its type. The edited media set is a copy
 * that the caller takes over with getMediaSet() when the wizard was not canceled.
 */
public class InstallerFrame {
    private final MediaFilesStep step;
    private InstallerConfigBase mediaSet;
    private ProjectConfig project;
    private BasePage page;
    /**
     * The pages of the open handler in wizard order, empty while the type is being chosen; the
     * card name of each page is its index as a string.
     */
    private OptionsPage[] pages = new OptionsPage[0];
    private int pageIndex;
    /**
     * Stays true unless Finish closes the wizard, so both Cancel and closing the window count as
     * canceled; showFor resets it for each run.
     */
    private boolean canceled = true;
    /**
     * Set by every successful leavePage, whether or not a value changed; setMediaSet clears it.
     */
    private boolean modified;

    private JDialog dialog;
    private JComboBox<BasePage> typeBox;
    private final JPanel cardPanel = new JPanel(new CardLayout());
    private final JLabel titleLabel = new JLabel();
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton cancelButton = new JButton("Cancel");

    public InstallerFrame(MediaFilesStep step) {
        this(step, true);
    }

    /**
     * A frame that is not interactive is never shown; it only hosts the pages of a summary.
     */
    public InstallerFrame(MediaFilesStep step, boolean interactive) {
        this.step = step;
        // Back goes to the previous page without validating or saving the shown one.
        backButton.addActionListener(e -> showPage(pageIndex - 1));
        nextButton.addActionListener(e -> next());
        cancelButton.addActionListener(e -> close(true));
    }

    public MediaFilesStep getStep() {
        return step;
    }

    public ProjectConfig getProject() {
        if (mediaSet != null) {
            return mediaSet.getProject();
        }
        // Falls back to the project kept for a type choice, then to the project of the step's
        // frame.
        return project != null ? project : step.getFrame().getProject();
    }

    /**
     * The project's context, for the dialogs and choosers of the pages.
     */
    public ProjectContext getContext() {
        return step.getFrame();
    }

    public InstallerConfigBase getMediaSet() {
        return mediaSet;
    }

    /**
     * Sets the media set to edit, or null to let the user choose the type of a new one.
     */
    public void setMediaSet(InstallerConfigBase mediaSet) {
        this.mediaSet = mediaSet;
        this.modified = false;
        // The handler stays null until showFor opens the pages; next() reads null as the type
        // choice state.
        this.page = null;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Shows the wizard modally over the given window.
     */
    public void showFor(Window owner) {
        // The dialog is rebuilt when there is none or the owner has changed, because a dialog's
        // owner is fixed when it is created; the old dialog is disposed first.
        if (dialog == null || dialog.getOwner() != owner) {
            shutdown();
            dialog = new JDialog(owner, "Media File Wizard", Dialog.ModalityType.APPLICATION_MODAL);
            JPanel buttons = new JPanel(new MigLayout("insets 0, fillx", "push[][][]"));
            buttons.add(backButton, "sgx b");
            buttons.add(nextButton, "sgx b");
            buttons.add(cancelButton, "sgx b");
            JPanel content = new JPanel(new BorderLayout(0, 10));
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            content.add(titleLabel, BorderLayout.NORTH);
            content.add(cardPanel, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);
            dialog.setContentPane(content);
            dialog.getRootPane().setDefaultButton(nextButton);
        }
        // Reset for each run, so a Finish in an earlier run does not count.
        canceled = true;
        if (mediaSet == null) {
            project = step.getFrame().getProject();
            chooseType();
        } else {
            openPages(MediaPageFactory.INSTANCE.createPage(mediaSet));
        }
        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(owner);
        // The dialog is modal, so this returns only after close() hides it or the user closes the
        // window.
        dialog.setVisible(true);
    }

    private void chooseType() {
        // Each run offers newly created handlers, so the chosen one starts without a media set or
        // frame.
        typeBox = new JComboBox<>(MediaPageFactory.INSTANCE.createPages().toArray(new BasePage[0]));
        JPanel typePanel = new JPanel(new MigLayout("wrap", "[grow, fill]"));
        typePanel.add(new JLabel("Media file type:"));
        typePanel.add(typeBox);
        pages = new OptionsPage[0];
        // A null handler tells next() that the type box is shown.
        page = null;
        cardPanel.removeAll();
        cardPanel.add(typePanel, "type");
        titleLabel.setText("Media file type");
        titleLabel.setIcon(null);
        backButton.setEnabled(false);
        nextButton.setText("Next >");
    }

    private void openPages(BasePage page) {
        this.page = page;
        mediaSet = page.getMediaSet();
        // The first frame makes the handler create its pages, so this must come before
        // getWizardPages().
        page.setFrame(this);
        pages = page.getWizardPages();
        titleLabel.setIcon(page.getIcon());
        cardPanel.removeAll();
        for (int i = 0; i < pages.length; i++) {
            // Each page is filled from the media set before it is added as a card.
            pages[i].loadSettings();
            cardPanel.add(pages[i], String.valueOf(i));
        }
        showPage(0);
    }

    private void showPage(int index) {
        pageIndex = index;
        OptionsPage current = pages[index];
        titleLabel.setText(current.getTitle());
        ((CardLayout)cardPanel.getLayout()).show(cardPanel, String.valueOf(index));
        backButton.setEnabled(index > 0);
        // For example, with three pages index 2 labels the button Finish, and indices 0 and 1
        // label it Next.
        nextButton.setText(index == pages.length - 1 ? "Finish" : "Next >");
        // refreshState runs before pageActivated, so a page already has its controls updated when
        // it is activated.
        current.refreshState();
        current.pageActivated();
    }

    /**
     * The child pages of a page: the active pages that directly follow it.
     */
    public List<OptionsPage> getChildPages(String pageId) {
        List<OptionsPage> children = new ArrayList<>();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getPageId().equals(pageId)) {
                // Collection stops at the first inactive page. For pages A, B, C and D, with B and
                // C active and D inactive, the children of A are B and C; an unknown id gives an
                // empty list.
                for (int j = i + 1; j < pages.length && pages[j].isActive(); j++) {
                    children.add(pages[j]);
                }
            }
        }
        return children;
    }

    /**
     * Shows the page with the given page id, if the wizard has it.
     */
    void showPage(String pageId) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getPageId().equals(pageId)) {
                showPage(i);
            }
        }
    }

    private void next() {
        if (page == null) {
            BasePage chosen = (BasePage)typeBox.getSelectedItem();
            // loadConfig creates a new media set of the chosen type for the project that showFor
            // kept.
            chosen.loadConfig(project);
            // a new media file is named after its type; the list makes the name unique
            chosen.getMediaSet().setName(chosen.getTypeName());
            openPages(chosen);
            return;
        }
        // An invalid page keeps the wizard where it is.
        if (!leavePage()) {
            return;
        }
        // Finish on the last page marks the run as not canceled.
        if (pageIndex == pages.length - 1) {
            close(false);
        } else {
            showPage(pageIndex + 1);
        }
    }

    /**
     * Checks the page shown and keeps its values, as Next does before the wizard goes on.
     *
     * @return false if the page is not valid and the wizard stays on it
     */
    boolean leavePage() {
        OptionsPage current = pages[pageIndex];
        if (!current.isPageValid()) {
            return false;
        }
        current.saveSettings();
        modified = true;
        return true;
    }

    private void close(boolean canceled) {
        this.canceled = canceled;
        // Hiding the modal dialog lets showFor return.
        dialog.setVisible(false);
    }

    /**
     * Disposes the wizard window. It is built again when it is shown next.
     */
    public void shutdown() {
        if (dialog != null) {
            dialog.dispose();
            // Dropping the reference makes the next showFor build a new dialog.
            dialog = null;
        }
    }
}
