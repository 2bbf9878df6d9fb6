/*
 * Base for dialogs that edit one property's value. Building the dialog is deferred: init,
 * setValue, onPropertyChanged and setVisible(true) each call initDialog first, so whichever runs
 * first builds it, and the controls exist before the rest of that call. onPropertyChanged records
 * the property and moves its description onto the help marker. addAdditionalButtons places that
 * marker beside the buttons unless isHelpVisible is overridden to return false. The DialogOwner
 * given at construction never changes and supplies the project context through getFrame.
 */
package com.install4j.ide.gui.config.editors;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.components.DialogOwner;
import com.jidesoft.grid.Property;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog that edits the value of a property. It is built on first use; subclasses whose controls
 * need fields set first call init at the end of their constructor.
 */
public abstract class BaseEditDialog extends BaseDialog implements PropertyChangeHandler {
    private final DialogOwner dialogOwner;
    /**
     * Created with the dialog even when isHelpVisible hides it, so onPropertyChanged can always
     * set its tooltip.
     */
    private final JLabel helpLabel = new JLabel("?");
    /**
     * Stays null until onPropertyChanged is first called.
     */
    private Property property;

    protected BaseEditDialog(Window parent, DialogOwner dialogOwner) {
        super(parent);
        this.dialogOwner = dialogOwner;
    }

    /**
     * Static, so a subclass can use it while building the arguments of its super(...) call, before
     * any instance method may run.
     */
    protected static Window findOwnerWindow(DialogOwner owner) {
        return owner.getOwnerWindow();
    }

    /**
     * Builds the dialog, centered on the owner's window; later calls have no effect.
     */
    protected void init(DialogOwner owner) {
        // Built first because setLocationRelativeTo centers the dialog using its current size.
        initDialog();
        setLocationRelativeTo(findOwnerWindow(owner));
    }

    /**
     * Name of the dialog component, or null.
     */
    protected abstract String getDialogName();

    /**
     * Whether the description of the property is shown as the tooltip of a help marker.
     */
    protected boolean isHelpVisible() {
        return true;
    }

    @Override
    protected void addAdditionalButtons(JPanel panel) {
        super.addAdditionalButtons(panel);
        if (isHelpVisible()) {
            panel.add(helpLabel);
        }
    }

    @Override
    protected void setupComponent() {
        super.setupComponent();
        setName(getDialogName());
    }

    /**
     * Called with the value to edit; subclasses fill their controls from it.
     */
    public void setValue(Object value) {
        initDialog();
    }

    public Property getProperty() {
        return property;
    }

    @Override
    public void onPropertyChanged(Property property) {
        initDialog();
        this.property = property;
        helpLabel.setToolTipText(property.getDescription());
    }

    public ProjectContext getFrame() {
        return dialogOwner.getFrame();
    }

    public DialogOwner getDialogOwner() {
        return dialogOwner;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            initDialog();
        }
        super.setVisible(visible);
    }
}
