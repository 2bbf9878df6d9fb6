/*
 * Runs a modal dialog of two cards, the type page and the compiler variable page, over one
 * DistributionEntry that the pages read from and write into. Every move between pages first writes
 * the current page and then shows the next one, which reads the entry again. The caller reads
 * isFinished and getEntry after setVisible returns; only finish sets the flag, while cancel just
 * closes.
 */
package com.install4j.frontend.steps.tree.entry;

import com.install4j.config.distribution.DistributionEntry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.tree.entry.CompilerVariablePage;
import com.install4j.tree.entry.EntryType;
import com.install4j.tree.entry.EntryTypePage;

import java.awt.CardLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Modal wizard that creates or edits one entry of the distribution tree. The first page chooses
 * the type; a compiler variable entry continues with the variable page. Files and directories are
 * chosen by the caller once the wizard is finished.
 */
public class EntryWizard extends JDialog {
    private final ProjectFile project;
    private final boolean newEntry;
    @Nullable
    private DistributionEntry entry;
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final EntryTypePage typePage;
    private final CompilerVariablePage variablePage;
    private EntryWizardPage currentPage;
    private boolean finished;

    /**
     * A null entry creates a new one.
     */
    public EntryWizard(Window owner, ProjectFile project, @Nullable DistributionEntry entry) {
        super(owner, "Distribution Tree Entry", ModalityType.APPLICATION_MODAL);
        this.project = project;
        this.entry = entry;
        // Set before any reset, so it still tells whether the caller passed an entry after the
        // wizard has replaced it.
        this.newEntry = entry == null;
        typePage = new EntryTypePage(this);
        variablePage = new CompilerVariablePage(this);
        cardPanel.add(typePage, typePage.getTag());
        cardPanel.add(variablePage, variablePage.getTag());
        setContentPane(cardPanel);
        showPage(typePage);
        pack();
        setLocationRelativeTo(owner);
    }

    @Nullable
    public DistributionEntry getEntry() {
        return entry;
    }

    public boolean isNewEntry() {
        return newEntry;
    }

    public boolean isFinished() {
        return finished;
    }

    public EntryType getEntryType() {
        return typePage.getEntryType();
    }

    /**
     * Replaces the entry by an empty one of the chosen type, keeping its place in the tree.
     */
    public void resetFollowingSteps() {
        DistributionEntry newEntry = getEntryType().createEntry(project);
        if (entry != null) {
            newEntry.setMountPoint(entry.getMountPoint());
        }
        entry = newEntry;
    }

    boolean hasNextPage(EntryWizardPage page) {
        // Only the type page has a next page; on it, Next finishes the wizard for every type but
        // VARIABLE.
        return page == typePage;
    }

    private void showPage(EntryWizardPage page) {
        currentPage = page;
        page.readEntry();
        page.updateButtons();
        cards.show(cardPanel, page.getTag());
    }

    void next() {
        currentPage.writeEntry();
        // The entry is rebuilt only when there is none or the chosen type differs from its class,
        // so an edited entry keeps its settings when the type stays the same. Example: an existing
        // file entry with VARIABLE chosen becomes a new variable entry with the old mount point,
        // and the variable page follows.
        if (entry == null || EntryType.forEntryClass(entry.getClass()) != getEntryType()) {
            resetFollowingSteps();
        }
        if (getEntryType() == EntryType.VARIABLE) {
            showPage(variablePage);
        } else {
            finish();
        }
    }

    void back() {
        currentPage.writeEntry();
        showPage(typePage);
    }

    void finish() {
        currentPage.writeEntry();
        finished = true;
        dispose();
    }

    void cancel() {
        dispose();
    }
}
