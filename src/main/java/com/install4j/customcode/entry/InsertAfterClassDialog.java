/*
 * Variant of the custom code class list dialog that adds an "Insert after selection" checkbox to
 * its option area. Callers read the checkbox state through isInsertAfterSelection after the dialog
 * has been used.
 */
package com.install4j.customcode.entry;

import com.welneria.internal.classpath.ClassMatcher;
import com.install4j.gui.ProjectContext;

import java.awt.Window;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class InsertAfterClassDialog extends ClassListDialog {

    private JCheckBox insertAfterCheckBox;
    
    public InsertAfterClassDialog(Window owner, ProjectContext project, List<? extends ClassMatcher<?>> entries) {
        super(owner, project, entries);
    }

    public boolean isInsertAfterSelection() {
        // Works only after setupControls has created the checkbox. Before that, the field is null.
        return insertAfterCheckBox.isSelected();
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        insertAfterCheckBox = new JCheckBox("Insert after selection");
    }

    @Override
    protected void addOptionComponents(JPanel panel) {
        panel.add(insertAfterCheckBox);
    }
}
