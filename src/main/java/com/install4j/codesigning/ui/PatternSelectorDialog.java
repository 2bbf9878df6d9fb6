/*
 * Dialog for editing a list of name patterns in a PatternSelectorPanel. selectPatterns sets the
 * title and the rows, then relies on setVisible blocking until the dialog closes. It returns the
 * edited list, or null when the dialog was canceled.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.gui.ProjectContext;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PatternSelectorDialog extends BaseDialog {

    private PatternSelectorPanel panel;
    private ProjectContext frame;

    public PatternSelectorDialog(ProjectContext frame) {
        super(frame.getFrame());
        this.frame = frame;
        initDialog();
    }

    @Override
    protected String getTitleText() {
        // No fixed title; selectPatterns sets one on each call.
        return null;
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        panel = new PatternSelectorPanel(frame);
    }

    public List<String> selectPatterns(List<String> patterns, String title) {
        setTitle(title);
        panel.setPatterns(patterns);
        setVisible(true);
        if (isCanceled()) {
            // Null tells the caller the dialog was canceled; an empty list instead means OK with
            // no non-blank patterns.
            return null;
        }
        panel.stopEditing();
        return panel.getPatterns();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel1 = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel1.add(panel, "grow, pushy");
        return panel1;
    }

    @Override
    protected int getFrameWidth() {
        return 400;
    }

    @Override
    protected int getFrameHeight() {
        return 400;
    }
}
