/*
 * Wraps an AdditionalAttributesSelector in a 400 by 400 dialog for editing key/value attribute
 * pairs, and tracks whether the user changed anything. The dialog passes itself to the selector as
 * its ModificationListener, so change notifications reach modified() and set the flag. Callers
 * load pairs with setAttributes, show the dialog, then check isCanceled and isModified and read
 * getAttributes, as AutoUpdateOptionsPanel does.
 */
package com.install4j.autoupdate.options;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.util.ModificationListener;
import com.install4j.runtime.beans.KeyValuePair;
import com.install4j.variables.ComponentFactory;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class AdditionalAttributesDialog extends BaseDialog implements ModificationListener {

    private ComponentFactory project;
    private AdditionalAttributesSelector selector;
    /**
     * Set only by modified() and cleared each time the dialog is shown, so it reports changes made
     * during the latest showing.
     */
    private boolean modified;

    public AdditionalAttributesDialog(JComponent component, ComponentFactory project) {
        super(SwingUtilities.getWindowAncestor(component));
        initialize(project);
    }

    private void initialize(ComponentFactory project) {
        this.project = project;
        initDialog();
    }

    @Override
    protected String getTitleText() {
        return "Edit Additional Attributes";
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        // Passing this dialog as the listener routes the selector's change notifications into
        // modified().
        selector = new AdditionalAttributesSelector(this, project);
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow]"));
        panel.add(new JLabel("Additional attributes:"));
        panel.add(selector, "newline, grow");
        return panel;
    }

    @Override
    protected int getFrameWidth() {
        return 400;
    }

    @Override
    protected int getFrameHeight() {
        return 400;
    }

    @Override
    protected void doOk() {
        // The selector is saved before the base OK handling runs.
        selector.save();
        super.doOk();
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public void modified() {
        modified = true;
    }

    @Override
    public void setVisible(boolean b) {
        // The flag is cleared only on show and not on hide, so the caller can still read it after
        // the dialog closes.
        if (b) {
            modified = false;
        }
        super.setVisible(b);
    }

    public void setAttributes(List<KeyValuePair> keyValuePairs) {
        selector.setKeyValuePairs(keyValuePairs);
    }

    public List<KeyValuePair> getAttributes() {
        return selector.getKeyValuePairs();
    }
}
