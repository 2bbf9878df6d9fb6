/*
 * Read-only text pane that appends process output line by line, turning markup tags into character
 * attributes and leaving a temporary progress text at the end. appendLine and setProgress both
 * drop the previous progress text first, so it is always the last thing in the document. Every
 * insert scrolls the attached scroll pane to the bottom. A mouse click maps to a document offset,
 * and a link found there, either from a link attribute or from a URL in the text of that line, is
 * sent as the command of an ActionEvent to every link listener.
 */
package com.welneria.internal.gui.text;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
 * until the next line arrives; clicking a link or a URL in the text tells the link listeners.
 */
public class OutputTextPane extends JTextPane {
    /**
     * Matches an http, https or file scheme followed by any run of non-whitespace characters.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(https?|file):\\S+");
    /**
     * Attribute key that marks link text; its value is the link command that getLinkAt returns.
     */
    private static final Object LINK = "link";
    private static final Color LINK_COLOR = new Color(0x2470B3);

    private final List<ActionListener> linkListeners = new ArrayList<>();
    private JScrollPane scrollPane;
    /**
     * Document offset where the progress text starts, or -1 while none is shown.
     */
    private int progressStart = -1;

    public OutputTextPane() {
        setEditable(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Every listener gets an event whose command is the link text, in the order the
                // listeners were added.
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
     * Appends the line without its markup tags; text marked strong is shown bold, and text in a
     * "color:" or "style:" tag is a link whose command is the tag's value, such as
     * "<@color:#/out>/out</@>".
     */
    public void appendLine(String line) {
        // Progress text is removed first, so the new line takes its place instead of following it.
        removeProgress();
        // A stack of attribute sets local to this line, so an unclosed tag styles only up to the
        // end of the line.
        Deque<AttributeSet> styles = new ArrayDeque<>();
        Matcher matcher = Markup.TAG_PATTERN.matcher(line);
        int start = 0;
        while (matcher.find()) {
            // Text before the first tag gets the current top style, which is null while no tag is
            // open.
            insert(line.substring(start, matcher.start()), styles.peek());
            String tag = matcher.group();
            if (tag.equals("</@>")) {
                // poll returns null on an empty stack, so a stray closing tag is ignored.
                styles.poll();
            } else {
                // Each new style copies the style around it, so a link inside a strong tag is bold
                // as well.
                SimpleAttributeSet attributes = new SimpleAttributeSet(styles.isEmpty() ? SimpleAttributeSet.EMPTY : styles.peek());
                // Cuts "<@" and ">", so "<@color:#/out>" gives "color:#/out" and the link command
                // becomes "#/out".
                String style = tag.substring(2, tag.length() - 1);
                if (style.equals("strong")) {
                    StyleConstants.setBold(attributes, true);
                } else if (style.startsWith("color:") || style.startsWith("style:")) {
                    attributes.addAttribute(LINK, style.substring(style.indexOf(':') + 1));
                    StyleConstants.setUnderline(attributes, true);
                    StyleConstants.setForeground(attributes, LINK_COLOR);
                }
                // Unknown tag names still push an unchanged copy, so their closing tag pops the
                // matching entry.
                styles.push(attributes);
            }
            start = matcher.end();
        }
        // The rest after the last tag ends the line with a newline.
        insert(line.substring(start) + "\n", styles.peek());
    }

    public void setProgress(int percent) {
        removeProgress();
        // The start is taken before inserting, so calling setProgress(42) and then setProgress(43)
        // replaces "42%" with "43%".
        progressStart = getDocument().getLength();
        insert(percent + "%");
    }

    public void clear() {
        setText("");
        // Resetting the offset matters: otherwise the next removal would start past the end of the
        // emptied document.
        progressStart = -1;
    }

    private void removeProgress() {
        if (progressStart > -1) {
            Document document = getDocument();
            try {
                document.remove(progressStart, document.getLength() - progressStart);
            } catch (BadLocationException e) {
                // Offsets come from the document itself, so a BadLocationException is rethrown
                // unchecked.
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
            // Moves the view to the bottom after every insert so new output stays visible.
            scrollBar.setValue(scrollBar.getMaximum());
        }
    }

    private String getLinkAt(int offset) {
        // A link attribute takes precedence over a URL found in the text.
        Object command = getStyledDocument().getCharacterElement(offset).getAttributes().getAttribute(LINK);
        if (command != null) {
            return command.toString();
        }
        // Takes the paragraph element that contains the offset, that is the output line that was
        // clicked.
        Element line = getDocument().getDefaultRootElement().getElement(getDocument().getDefaultRootElement().getElementIndex(offset));
        try {
            String text = getDocument().getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset());
            Matcher matcher = URL_PATTERN.matcher(text);
            while (matcher.find()) {
                int start = line.getStartOffset() + matcher.start();
                // The match covers offsets from its start up to but not including its end; a URL
                // found at position 4 with length 10 covers line positions 4 to 13.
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
