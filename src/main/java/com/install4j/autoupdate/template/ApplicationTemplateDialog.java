/*
 * Shows a single-selection tree dialog of application templates, with no filtering applied. The
 * tree model comes from ApplicationTemplateTree, built from a flag read from the owner's project.
 * If building it throws, the stack trace is shown in an error dialog and an empty model is
 * returned, so the dialog can still show. Leaf nodes use the small application icon.
 */
package com.install4j.autoupdate.template;

import com.welneria.internal.gui.ErrorMessageDialog;
import com.welneria.internal.gui.tree.SelectionTreeDialog;
import com.welneria.internal.gui.tree.SelectionTreeModel;
import com.welneria.internal.util.TextUtil;
import com.install4j.ide.gui.views.application.ApplicationIcons;
import com.install4j.ide.gui.views.beans.BeanCatalogView;

import org.jetbrains.annotations.Nls;

public class ApplicationTemplateDialog extends SelectionTreeDialog<TemplateEntry> {

    private static final String HELP_ID = "install4j.concepts.autoUpdate";

    private BeanCatalogView owner;

    public ApplicationTemplateDialog(BeanCatalogView owner) {
        super(owner.getDialogOwner());
        // owner is assigned before initDialog, and createTreeModel reads it.
        this.owner = owner;
        initDialog();
    }

    @Override
    protected String getItemName() {
        return "application template";
    }

    @Override
    protected String getHelpId() {
        return HELP_ID;
    }

    @Override
    protected String getTitleText() {
        return "Select an Application Template";
    }

    @Override
    protected SelectionTreeModel createTreeModel() {
        try {
            return new ApplicationTemplateTree(owner.getFrame().getProject().isApplicationTemplates());
        } catch (Exception e) {
            ErrorMessageDialog errorDialog = new ErrorMessageDialog(this);
            errorDialog.setMessage("There was an error while reading the application templates:");
            errorDialog.setDetails(TextUtil.getStackTrace(e));
            errorDialog.setVisible(true);
            return new SelectionTreeModel();
        }
    }

    @Override
    protected boolean matchesFilter(String filter) {
        return true;
    }

    @Override
    @Nls
    protected String getListLabelText() {
        return "Available application templates:";
    }

    @Override
    protected SelectionTreeDialog.NodeRenderer createCellRenderer() {
        return new TemplateTreeCellRenderer();
    }

    @Override
    protected boolean isMultiSelectionEnabled() {
        return false;
    }

    private static class TemplateTreeCellRenderer extends SelectionTreeDialog.NodeRenderer {
        private TemplateTreeCellRenderer() {
            this.setLeafIcon(ApplicationIcons.Size.small());
        }
    }
}
