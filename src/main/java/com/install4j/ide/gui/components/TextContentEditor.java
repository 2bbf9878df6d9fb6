/*
 * Panel with an optional description, a scrolling text area and a variable chooser tied to the
 * area, stacked in three rows where only the area grows. setContent and saveTo copy the text
 * between the area and a TextContent.
 */
package com.install4j.ide.gui.components;

import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.ScrollPane;
import com.install4j.c.d.b.variablechooser.TextVariableChooser;
import com.install4j.config.launcher.TextContent;
import com.install4j.gui.ProjectContext;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

/**
 * Edits the text of a TextContent in a text area with a variable chooser, below an optional
 * description.
 */
public class TextContentEditor extends JPanel {
    private final JTextArea textArea = new JTextArea(5, 40);
    private final TextVariableChooser variableChooser;

    public TextContentEditor(ProjectContext project, @Nullable String description) {
        super(new MigLayout("insets 0, wrap", "[grow]", "[][grow][]"));
        if (description != null) {
            add(new MultilineLabel(description), "growx, w 100");
        }
        add(new ScrollPane(textArea), "grow");
        variableChooser = new TextVariableChooser(textArea, project);
        add(variableChooser, "alignx right");
    }

    public void setContent(TextContent content) {
        // saveTo compares against the same getText(false), so loading and saving use the same form
        // of the text.
        textArea.setText(content.getText(false));
    }

    /**
     * Writes the edited text to the content and tells whether it changed.
     */
    public boolean saveTo(TextContent content) {
        String text = textArea.getText();
        // Unchanged text returns false without writing to the content.
        if (text.equals(content.getText(false))) {
            return false;
        }
        content.setText(text);
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a panel does not disable its children, so the area and the chooser are
        // switched as well.
        super.setEnabled(enabled);
        textArea.setEnabled(enabled);
        variableChooser.setEnabled(enabled);
    }
}
