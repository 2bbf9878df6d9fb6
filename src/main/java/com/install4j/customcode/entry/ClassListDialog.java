/*
 * Custom code class search dialog whose results are limited by a list of ClassMatcher entries. The
 * ClassEntryFilter built from them serves as the search filter. The first matcher supplies the
 * wording of the search label and of the warning. When the search finds nothing, shouldShowResult
 * shows a warning and keeps the dialog from opening.
 */
package com.install4j.customcode.entry;

import com.welneria.internal.classpath.ClassEntryFilter;
import com.welneria.internal.classpath.ClassFilter;
import com.welneria.internal.classpath.ClassMatcher;
import com.install4j.GuiSupport;
import com.install4j.gui.ProjectContext;

import java.awt.Window;
import java.util.List;

import javax.swing.JOptionPane;

public class ClassListDialog extends BaseCustomCodeDialog {

    private ClassEntryFilter classList;
    private List<? extends ClassMatcher<?>> entries;

    public ClassListDialog(Window owner, ProjectContext project, List<? extends ClassMatcher<?>> entries) {
        super(owner, project);
        this.entries = entries;
        this.classList = new ClassEntryFilter(this, entries);
    }

    @Override
    protected String startSearch() {
        // getFirst throws on an empty list, so the entries list must hold at least one matcher.
        ClassMatcher<?> classEntry = entries.getFirst();
        return "Classes " + classEntry.getSource().getName() + " " + classEntry.getName() + ":";
    }

    @Override
    protected ClassFilter scanClasses() {
        return classList;
    }
    
    @Override
    protected boolean shouldShowResult() {
        // An empty result only triggers the warning, and refreshEntries then returns null instead
        // of showing the dialog.
        if (getListModel().getSize() == 0) {
            ClassMatcher<?> classEntry = entries.getFirst();
            GuiSupport.showMessage(getParentWindow(), "No classes found in custom code", "Your custom code does not contain any classes " +
                    classEntry.getSource().getName() + "\n\n" + classEntry.getName() + "\n\nPlease check your custom code configuration.", JOptionPane.WARNING_MESSAGE);
            return false;
        } else {
            return true;
        }
    }
}
