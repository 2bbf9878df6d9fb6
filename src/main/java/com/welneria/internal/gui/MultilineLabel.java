/*
 * Shows read-only HTML text in an editor pane that looks like a label, and can send clicked links
 * to the application's help.
 */
package com.welneria.internal.gui;

import com.install4j.Install4JApplication;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nls;

/**
 * Label that wraps its text at word ends to the available width; the text may contain HTML tags.
 */
public class MultilineLabel extends JEditorPane {
    public MultilineLabel() {
        this("");
    }

    public MultilineLabel(@Nls String text) {
        setEditable(false);
        setOpaque(false);
        setFocusable(false);
        // Makes the HTML use the component's font, so the label font set next applies to the text.
        putClientProperty(HONOR_DISPLAY_PROPERTIES, true);
        setFont(UIManager.getFont("Label.font"));
        setText(text);
    }

    @Override
    public void setText(@Nls String text) {
        // Set before every text, so the text is always parsed as HTML.
        setContentType("text/html");
        super.setText(text);
    }

    /**
     * Opens the help topic named by a link's href when the link is clicked.
     */
    public MultilineLabel enableHyperlinks() {
        addHyperlinkListener(e -> {
            // Only a click counts and hovering over a link is ignored; the raw href is used as the
            // topic name.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                Install4JApplication.getInstance().getHelp().showTopic(e.getDescription());
            }
        });
        return this;
    }
}
