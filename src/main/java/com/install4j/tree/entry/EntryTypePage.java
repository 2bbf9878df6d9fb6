/*
 * Start page of the entry wizard that chooses the EntryType of a new or existing distribution
 * entry, with one radio button per constant. readEntry derives the selection from the class of the
 * wizard's current entry. changeType keeps entryType and the radio group in step when another type
 * is picked, and asks for confirmation before discarding the following steps of an existing entry.
 */
package com.install4j.tree.entry;

import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.EnumRadioGroup;
import com.install4j.launcher.AlertDialogs;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.frontend.steps.tree.entry.EntryWizard;
import com.install4j.frontend.steps.tree.entry.EntryWizardPage;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EntryTypePage extends EntryWizardPage {
    private static final String TAG = EntryTypePage.class.getName();

    /**
     * DIRECTORY is the default for a new entry; the field holds the type in effect, which the
     * radio group is set back to when a change is declined.
     */
    private EntryType entryType = EntryType.DIRECTORY;
    private EnumRadioGroup<EntryType> typeSelector;

    public EntryTypePage(EntryWizard adapter) {
        super(adapter, TAG);
        initialize();
    }

    @Override
    public boolean isStartPage() {
        return true;
    }

    @Override
    public void readEntry() {
        super.readEntry();
        DistributionEntry entry = getWizard().getEntry();
        // With no entry yet the page falls back to DIRECTORY; otherwise the type is looked up from
        // the entry's class.
        this.entryType = entry == null ? EntryType.DIRECTORY : EntryType.forEntryClass(entry.getClass());
        typeSelector.setSelected(this.entryType);
    }

    public EntryType getEntryType() {
        return entryType;
    }

    @Override
    public void updateButtons() {
        // Finish is enabled only for an existing entry, and it is set before the base class
        // updates the other buttons.
        finishButton.setEnabled(!getWizard().isNewEntry());
        super.updateButtons();
    }

    @Override
    protected String getSubtitle() {
        return "Select type of entry";
    }

    @Override
    protected void createControls() {
        super.createControls();
        typeSelector = new EnumRadioGroup<>(EntryType.values());
        // The back button is hidden, since this is the start page.
        backButton.setVisible(false);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        typeSelector.addActionListener((ActionListener) event -> changeType(typeSelector.getSelected()));
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        p.add(new MultilineLabel("You can add single files or directories to the distribution tree. Please select the desired type of the entry:"), "growx, wrap unrel");
        for (EntryType type : EntryType.values()) {
            p.add(typeSelector.getButton(type), "newline unrel");
            // Each type's description sits under its button, indented by indentGap.
            p.add(new MultilineLabel(type.getDescription()), "growx, gapleft " + indentGap);
        }
        return p;
    }

    // For an entry that is already filled in, a type change resets the following steps and has to be confirmed.
    private void changeType(EntryType type) {
        // Picking the current type again does nothing.
        if (type == entryType) {
            return;
        }
        if (getWizard().isNewEntry()) {
            entryType = type;
        } else if (AlertDialogs.showChoice(getOwnerWindow(), "Confirm reset", "Changing the type will delete all information in the following steps. Continue?", DialogButton.YES, DialogButton.NO, 3).isConfirmed()) {
            entryType = type;
            getWizard().resetFollowingSteps();
        } else {
            // Declined: the radio group goes back to the type still in effect, so the selection
            // and entryType agree again.
            typeSelector.setSelected(entryType);
        }
    }

}
