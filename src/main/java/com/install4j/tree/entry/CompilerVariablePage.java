/*
 * Entry wizard page for an entry that reads a compiler variable holding a list of JAR files. It
 * loads the variable name and path separator from the wizard's entry into a variable panel, and
 * writes them back. Field errors from the panel are reported under this page's tag.
 */
package com.install4j.tree.entry;

import com.welneria.internal.gui.MultilineLabel;
import com.install4j.config.distribution.VariableEntry;
import com.install4j.editor.model.VariablePanel;
import com.install4j.frontend.steps.tree.entry.EntryWizard;
import com.install4j.frontend.steps.tree.entry.EntryWizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CompilerVariablePage extends EntryWizardPage {
    /**
     * The fully qualified class name; it is passed to the base class and labels field errors from
     * this page.
     */
    private static final String TAG = CompilerVariablePage.class.getName();

    private VariablePanel variableSelector;

    public CompilerVariablePage(EntryWizard adapter) {
        super(adapter, TAG);
        initialize();
    }

    @Override
    public String getPageTitle() {
        return "Compiler variable";
    }

    @Override
    public void readEntry() {
        super.readEntry();
        final VariableEntry variableEntry = (VariableEntry) getWizard().getEntry();
        // A null entry leaves nothing to read, so the panel's fields are reset instead.
        if (variableEntry == null) {
            variableSelector.resetFields();
        } else {
            variableSelector.setVariableName(variableEntry.getName(false));
            variableSelector.setPathSeparator(variableEntry.getSeparator(false));
        }
    }

    @Override
    public void writeEntry() {
        super.writeEntry();
        // Precondition: the wizard already holds a VariableEntry; a null entry or any other entry
        // class fails here.
        final VariableEntry variableEntry = (VariableEntry) getWizard().getEntry();
        variableEntry.setName(variableSelector.getVariableName());
        variableEntry.setSeparator(variableSelector.getPathSeparator());
    }

    @Override
    protected String getSubtitle() {
        return "Specify the compiler variable that should be read";
    }

    @Override
    protected void createControls() {
        super.createControls();
        // The panel reports each invalid field and value through this callback, which passes them
        // to showFieldError together with this page's tag.
        variableSelector = new VariablePanel(this, (field, value) -> showFieldError(TAG, field, value));
    }

    @Override
    protected JPanel createContentPanel() {
        // A single growing column; the explanation sits above the variable panel, separated by a
        // paragraph gap.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", ""));
        panel.add(new MultilineLabel("The compiler variable must exist at compile-time and contain a list of JAR files, separated with the specified separator.<br/><br/>For missing files, a warning will be printed during the build<br/>"), "growx");
        panel.add(variableSelector, "newline para, growx");
        return panel;
    }
}
