package com.welneria.internal.gui.text;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Read-only pane for the output of a running process. The progress is shown as the last line
 * until the next line arrives; clicking a URL in the text tells the link listeners.
 */
public class OutputTextPane extends JTextPane {
    private static final Pattern URL_PATTERN = Pattern.compile("(https?|file):\\S+");

    private final List<ActionListener> linkListeners = new ArrayList<>();
    private JScrollPane scrollPane;
    private int progressStart = -1;

    public OutputTextPane() {
        setEditable(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String link = getLinkAt(viewToModel2D(e.getPoint()));
                if (link != null) {
                    for (ActionListener listener : linkListeners) {
                        listener.actionPerformed(new ActionEvent(OutputTextPane.this, ActionEvent.ACTION_PERFORMED, link));
                    }
                }
            }
        });
    }

    public void addLinkListener(ActionListener listener) {
        linkListeners.add(listener);
    }

    /**
     * The scroll pane that is kept scrolled to the end.
     */
    public void setScrollPane(JScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    /**
     * Appends the line without its markup tags; text marked strong is shown bold.
     */
    public void appendLine(String line) {
        removeProgress();
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        Matcher matcher = Markup.TAG_PATTERN.matcher(line);
        int start = 0;
        AttributeSet attributes = null;
        while (matcher.find()) {
            insert(line.substring(start, matcher.start()), attributes);
            attributes = matcher.group().equals("<@strong>") ? bold : null;
            start = matcher.end();
        }
        insert(line.substring(start) + "\n", attributes);
    }

    public void setProgress(int percent) {
        removeProgress();
        progressStart = getDocument().getLength();
        insert(percent + "%");
    }

    public void clear() {
        setText("");
        progressStart = -1;
    }

    private void removeProgress() {
        if (progressStart > -1) {
            Document document = getDocument();
            try {
                document.remove(progressStart, document.getLength() - progressStart);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            progressStart = -1;
        }
    }

    private void insert(String text) {
        insert(text, null);
    }

    private void insert(String text, AttributeSet attributes) {
        Document document = getDocument();
        try {
            document.insertString(document.getLength(), text, attributes);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        if (scrollPane != null) {
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            scrollBar.setValue(scrollBar.getMaximum());
        }
    }

    private String getLinkAt(int offset) {
        Element line = getDocument().getDefaultRootElement().getElement(getDocument().getDefaultRootElement().getElementIndex(offset));
        try {
            String text = getDocument().getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset());
            Matcher matcher = URL_PATTERN.matcher(text);
            while (matcher.find()) {
                int start = line.getStartOffset() + matcher.start();
                if (offset >= start && offset < start + matcher.group().length()) {
                    return matcher.group();
                }
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
