/*
 * Dialog that shows a wrapped message over a scrolling, non-editable details area, sized 600 by
 * 400 before scaling; with OK hidden, it is dismissed through Cancel, Escape or the close box.
 */
package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Error dialog with a message above read-only details such as a stack trace.
 */
public class ErrorMessageDialog extends BaseDialog {

    /**
     * Field initializers run before the constructor body, so these exist when initDialog calls
     * createCenterPanel.
     */
    private final MultilineLabel messageLabel = new MultilineLabel("");
    private final JTextArea detailsArea = new JTextArea();

    public ErrorMessageDialog(Component parent) {
        // A Window parent is used directly; any other component is replaced by the window that
        // contains it.
        super(parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent));
        detailsArea.setEditable(false);
        initDialog();
    }

    @Override
    protected String getTitleText() {
        return "Error";
    }

    @Override
    protected boolean isOkVisible() {
        return false;
    }

    @Override
    protected JComponent createCenterPanel() {
        // One column that fills the width; the second row, holding the details, takes all extra
        // height.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        panel.add(messageLabel);
        panel.add(new JScrollPane(detailsArea));
        return panel;
    }

    @Override
    protected int getFrameWidth() {
        return 600;
    }

    @Override
    protected int getFrameHeight() {
        return 400;
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void setDetails(String details) {
        detailsArea.setText(details);
        // Moves the caret to the start so the scroll pane shows the top of the details.
        detailsArea.setCaretPosition(0);
    }
}
