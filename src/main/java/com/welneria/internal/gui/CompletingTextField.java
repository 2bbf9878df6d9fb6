/*
 * Path field that swaps its transfer handler and key binding on demand; the field's default text
 * handler is kept so file drop can be turned off again and non-file transfers still act as plain
 * text. Completion lists the directory of the typed path and extends the text to the longest
 * prefix shared by the matches.
 */
package com.welneria.internal.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Text field for file paths. With completion, Ctrl+Space extends the path to the longest common
 * prefix of the matching files; with file drop, a file dropped on the field replaces the text
 * with its path.
 */
public class CompletingTextField extends JTextField {
    private static final String COMPLETE = "completePath";
    private final TransferHandler textHandler;

    public CompletingTextField(int columns) {
        super(columns);
        // Captured once, before any replacement, so it is always the field's default text handler.
        textHandler = getTransferHandler();
    }

    public void setCompletionEnabled(boolean enabled) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
        if (enabled) {
            getInputMap().put(keyStroke, COMPLETE);
            getActionMap().put(COMPLETE, new AbstractAction() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    complete();
                }
            });
        } else {
            // Only the key binding is removed; the action stays in the action map unused.
            getInputMap().remove(keyStroke);
        }
    }

    public void setFileDropEnabled(boolean enabled) {
        setTransferHandler(enabled ? new FileDropHandler() : textHandler);
    }

    private void complete() {
        String text = getText();
        File typed = new File(text);
        // A trailing separator means the text names a directory to list in full; otherwise the
        // last name is a prefix to match inside the parent.
        File dir = text.endsWith(File.separator) ? typed : typed.getParentFile();
        String prefix = text.endsWith(File.separator) ? "" : typed.getName();
        String[] names = dir == null ? null : dir.list((d, name) -> name.startsWith(prefix));
        // list returns null when dir is missing or not a directory, and empty text has no parent,
        // so the text is left unchanged.
        if (names == null || names.length == 0) {
            return;
        }
        // With "/tmp/ab" and matches "abc" and "abd", the common prefix shrinks to "ab" and the
        // text stays "/tmp/ab".
        String common = names[0];
        for (String name : names) {
            int i = 0;
            while (i < common.length() && i < name.length() && common.charAt(i) == name.charAt(i)) {
                i++;
            }
            common = common.substring(0, i);
        }
        // A separator is appended only when exactly one match is left and it is a directory, so
        // the next completion lists inside it.
        setText(new File(dir, common).getPath() + (names.length == 1 && new File(dir, common).isDirectory() ? File.separator : ""));
    }

    private class FileDropHandler extends TransferHandler {
        @Override
        public boolean canImport(TransferSupport support) {
            // Accepts file lists as well as anything the text handler accepts, so text transfers
            // keep working.
            return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || textHandler.canImport(support);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean importData(TransferSupport support) {
            if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return textHandler.importData(support);
            }
            try {
                List<File> files = (List<File>)support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                if (files.isEmpty()) {
                    return false;
                }
                // Only the first dropped file is used.
                setText(files.get(0).getPath());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
