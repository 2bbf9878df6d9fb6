/*
 * A wizard step with a list panel for the custom code handler entries and a button that opens the
 * static members source. Loading copies the project's handler list into the panel. Saving, or a
 * direct call to updateState, replaces the project list with the panel's elements and refreshes
 * the custom code loader. Static members are stored as soon as their dialog closes without cancel,
 * not at save. The step also acts as a ComponentFactory by delegating to the frame.
 */
package com.install4j.gui.steps.installer;

import com.install4j.config.application.CustomCode;
import com.install4j.customcode.entry.CustomCodeListPanel;
import com.install4j.customcode.entry.StaticMembersDialog;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;
import com.install4j.variables.ComponentFactory;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Step that edits the class path of the project's custom code: class files, directories, archives
 * and resources, and the static members that scripts can use.
 */
public class CustomCodeStep extends WizardStep implements ComponentFactory {
    public static final String TITLE = "Custom Code";

    private CustomCodeListPanel listPanel;
    private JButton staticMembersButton;

    public CustomCodeStep(ProjectContext frame, boolean embedded) {
        super(frame, embedded);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you add the class files, directories and archives that your custom code in screens, actions and form components needs.";
    }

    private CustomCode getCustomCode() {
        return getProjectConfig().getMedia().getCustomCode();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The list panel receives both the step and the frame.
        listPanel = new CustomCodeListPanel(this, getFrame());
        staticMembersButton = new JButton("Static Members...");
        staticMembersButton.addActionListener(e -> editStaticMembers());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
        add(listPanel, "grow");
        add(staticMembersButton);
    }

    @Override
    protected void loadConfiguration(boolean firstTimeInSession) {
        super.loadConfiguration(firstTimeInSession);
        // The panel is filled from the project's handlers; the project list itself changes only in
        // updateState.
        listPanel.setElements(getCustomCode().getHandlers());
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        // Every save pushes the panel's entries into the project and refreshes the loader, even
        // when the list was not edited.
        updateState();
    }

    @Override
    public JComponent createComponent(JTextField textField) {
        // Both createComponent overloads delegate to the frame, so the step adds no behaviour of
        // its own here.
        return getFrame().createComponent(textField);
    }

    @Override
    public JComponent createComponent(JTextField textField, boolean compile) {
        return getFrame().createComponent(textField, compile);
    }

    private void editStaticMembers() {
        StaticMembersDialog dialog = new StaticMembersDialog(SwingUtilities.getWindowAncestor(this), getFrame());
        // The dialog opens with the current static members text.
        dialog.showWithSource(getCustomCode().getStaticMembers().getText());
        // Only a confirmed dialog replaces the stored text; cancelling keeps the old source.
        if (!dialog.isCanceled()) {
            getCustomCode().getStaticMembers().setText(dialog.getSourceText());
        }
    }

    /**
     * Takes the list into the project and drops a class loader built from the old entries.
     */
    public void updateState() {
        // Clearing before addAll makes the project list an exact copy of the panel: removed
        // entries disappear and nothing is added twice.
        getCustomCode().getHandlers().clear();
        getCustomCode().getHandlers().addAll(listPanel.getElements());
        // This must follow the list update; refreshing first would act on the old entries.
        getCustomCode().refreshLoader();
    }
}
