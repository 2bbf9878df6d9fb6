/*
 * Runs a modal, step-based dialog over pages that subclasses supply. Subclasses list steps in
 * buildSteps and bind pages to step ids with addPage. showDialog calls setVisible, which rebuilds
 * the steps, shows the first step if none is current, and blocks until the dialog is hidden. The
 * Back and Next buttons and clicks in the step list all go through move, which validates and saves
 * the page being left before showStep switches the card. finish does the same and also marks the
 * dialog modified.
 */
package com.welneria.internal.dialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Dialog that shows pages and keeps whether the user modified them. Steps are listed on the left,
 * the page bound to the selected step id is shown on the right.
 */
public abstract class PageDialog {
    private final InsetsManager owner;
    private final String title;
    private boolean modified;

    private Window parent;
    private JDialog dialog;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    /**
     * Insertion order decides the order in which refreshPages loads the pages.
     */
    private final Map<String, DialogPage> pages = new LinkedHashMap<>();
    private final Set<DialogPage> handlers = new HashSet<>();
    /**
     * stepIds and stepTitles are parallel: row i of the list shows the title of stepIds[i], and
     * this order is also the order of navigation.
     */
    private final List<String> stepIds = new ArrayList<>();
    private final DefaultListModel<String> stepTitles = new DefaultListModel<>();
    private final JList<String> stepList = new JList<>(stepTitles);
    /**
     * Null before the first step is shown and after resetState.
     */
    private String currentStep;

    protected PageDialog(InsetsManager owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getConceptId() {
        return null;
    }

    protected boolean isResizable() {
        return false;
    }

    protected boolean isScrollable() {
        return false;
    }

    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();

    public boolean isReadOnly() {
        return false;
    }

    protected String translateLabel(String label) {
        return label;
    }

    /**
     * Adds the steps with addStep and addSubStep.
     */
    protected void buildSteps() {
    }

    protected void addStep(String id, String stepTitle) {
        stepIds.add(id);
        stepTitles.addElement(translateLabel(stepTitle));
    }

    protected void addSubStep(String parentId, String id, String stepTitle) {
        stepIds.add(id);
        // parentId is not stored; a sub-step is only indented and is navigated as the next step in
        // the flat order.
        stepTitles.addElement("    " + translateLabel(stepTitle));
    }

    /**
     * Sets the page up once, so it listens to the config it edits.
     */
    protected void registerHandler(DialogPage page) {
        // Set.add returns false for a page already seen, so setUp runs once per page instance.
        if (handlers.add(page)) {
            page.setUp();
        }
    }

    protected void addPage(DialogPage page, String id) {
        // Adding the same page again under the same id returns that page, so it gets no second set
        // of listeners and no second card.
        if (pages.put(id, page) != page) {
            page.backButton.addActionListener(e -> move(-1));
            page.nextButton.addActionListener(e -> move(1));
            page.cancelButton.addActionListener(e -> close());
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.add(page.backButton);
            buttonPanel.add(page.nextButton);
            buttonPanel.add(page.cancelButton);
            JPanel card = new JPanel(new BorderLayout());
            // In scrollable mode the page sits in a JScrollPane, where its Scrollable sizing
            // applies.
            card.add(isScrollable() ? new JScrollPane(page) : page, BorderLayout.CENTER);
            card.add(buttonPanel, BorderLayout.SOUTH);
            cardPanel.add(card, id);
        }
    }

    /**
     * Shows the step with this id. Subclasses may give ids of their own a meaning; the dialog's
     * navigation goes to its steps through showStep.
     */
    public void showPage(String id) {
        showStep(id);
    }

    private void showStep(String id) {
        // currentStep is set before the selection changes, so the list listener sees the same id
        // and does not navigate again.
        currentStep = id;
        // An id without a page still becomes current, but the shown card stays the same.
        if (pages.containsKey(id)) {
            cardLayout.show(cardPanel, id);
        }
        stepList.setSelectedIndex(stepIds.indexOf(id));
        updateNavigation();
        onPropertyChanged(id);
    }

    /**
     * Called with the id of each step that is entered.
     */
    protected void onPropertyChanged(String propertyName) {
        // Receives the id of the step that was entered.
        DialogPage page = pages.get(propertyName);
        if (page != null) {
            page.onEnter();
        }
    }

    protected void onPrepare() {
        // Runs every time the dialog is shown, so the step list is rebuilt from buildSteps each
        // time.
        rebuildPages();
    }

    protected void rebuildPages() {
        stepIds.clear();
        stepTitles.clear();
        buildSteps();
        updateNavigation();
    }

    protected void refreshPages() {
        for (DialogPage page : pages.values()) {
            page.loadSettings();
        }
    }

    public void resetState() {
        modified = false;
        // Clearing the step makes the next setVisible(true) start again at the first step.
        currentStep = null;
        refreshPages();
    }

    protected void updateNavigation() {
        DialogPage page = pages.get(currentStep);
        if (page != null) {
            // Back is disabled on the first step. Next is never disabled, and move ignores indexes
            // out of range.
            page.backButton.setEnabled(stepIds.indexOf(currentStep) > 0);
        }
    }

    protected void setWizardTitle(String wizardTitle) {
        // Creates the dialog if needed, which fixes its owner to whatever parent is set at that
        // moment.
        getDialog().setTitle(wizardTitle);
    }

    /**
     * Saves the current page if it is valid and moves by the given number of steps.
     */
    private void move(int offset) {
        DialogPage page = pages.get(currentStep);
        // With steps [a, b, c] and b current, an offset of 1 goes to c. From c, index 3 is out of
        // range and nothing happens.
        int index = stepIds.indexOf(currentStep) + offset;
        // Validation applies when moving back too, so an invalid page blocks movement in both
        // directions.
        if (index >= 0 && index < stepIds.size() && (page == null || page.validatePage())) {
            if (page != null) {
                page.saveSettings();
            }
            showStep(stepIds.get(index));
        }
    }

    protected void finish() {
        DialogPage page = pages.get(currentStep);
        if (page == null || page.validatePage()) {
            if (page != null) {
                page.saveSettings();
            }
            // The dialog is marked modified only here, after the current page has been saved.
            modified = true;
            setVisible(false);
        }
    }

    /**
     * Shows the dialog modally over the given window.
     */
    public void showDialog(Window parent) {
        this.parent = parent;
        setVisible(true);
    }

    public void close() {
        setVisible(false);
    }

    public void setVisible(boolean visible) {
        if (visible) {
            onPrepare();
            if (currentStep == null && !stepIds.isEmpty()) {
                showStep(stepIds.get(0));
            }
        }
        // The dialog is modal, so showing it blocks until close, finish or setVisible(false) hides
        // it.
        getDialog().setVisible(visible);
    }

    private JDialog getDialog() {
        if (dialog == null) {
            // Built once. A later showDialog with another window does not change this dialog's
            // owner.
            dialog = new JDialog(parent, title);
            dialog.setModal(true);
            dialog.setResizable(isResizable());
            // The window's close button goes through close(), so subclass overrides of close apply
            // to it too.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });
            stepList.addListSelectionListener(e -> {
                int index = stepList.getSelectedIndex();
                // Adjusting events during a drag are ignored, and so is the selection this class
                // sets itself, whose id already equals currentStep.
                if (!e.getValueIsAdjusting() && index >= 0 && !stepIds.get(index).equals(currentStep)) {
                    // the page that is left is saved as with Next, or stays when it is invalid
                    move(index - stepIds.indexOf(currentStep));
                    // If the step at index 1 is current and the user clicks index 4, move(3) shows
                    // step 4 and this call changes nothing. If the page is invalid, the selection
                    // snaps back to index 1.
                    stepList.setSelectedIndex(stepIds.indexOf(currentStep));
                }
            });
            dialog.add(new JScrollPane(stepList), BorderLayout.WEST);
            dialog.add(cardPanel, BorderLayout.CENTER);
            dialog.setSize(getDefaultWidth(), getDefaultHeight());
            // Centers the dialog over its owner, or on the screen when there is no owner.
            dialog.setLocationRelativeTo(dialog.getOwner());
        }
        return dialog;
    }
}
