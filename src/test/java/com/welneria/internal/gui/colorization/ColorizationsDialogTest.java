/*
 * Drives the colorization list through its pattern dialog. Adding an entry opens a
 * PatternColorizationDialog. The test checks that an empty pattern is refused with one message,
 * then confirms a padded pattern and checks the stored entry. It then edits that entry, cancels,
 * and checks that the list still holds the same object. The addItem and editItem calls are started
 * through GuiTestSupport.start and joined with get only after the pattern dialog has been
 * answered, so the test can work the dialog while they are still pending.
 */
package com.welneria.internal.gui.colorization;

import com.welneria.internal.gui.GuiTestSupport;
import com.welneria.internal.gui.text.InputTextField;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ColorizationsDialogTest {
    @BeforeAll
    static void setUp() {
        GuiTestSupport.installServices();
    }

    @Test
    void addThroughPatternDialogAndEdit() throws Exception {
        JFrame frame = new JFrame();
        // The one-element array lets the lambda assign the dialog it builds, since a lambda may
        // only capture effectively final locals.
        ColorizationsDialog[] dialog = new ColorizationsDialog[1];
        GuiTestSupport.onEdt(() -> dialog[0] = new ColorizationsDialog(frame));
        // The test depends on the list selector being a ColorizationListPanel; any other type
        // fails here with a ClassCastException.
        ColorizationListPanel list = (ColorizationListPanel)dialog[0].getListSelector();

        CompletableFuture<Object> add = GuiTestSupport.start(() -> {
            list.addItem();
            return null;
        });
        // The dialog awaited here is the one opened by the pending addItem call, so this wait must
        // follow start.
        PatternColorizationDialog patternDialog = GuiTestSupport.waitForDialog(PatternColorizationDialog.class);
        InputTextField field = GuiTestSupport.find(patternDialog, InputTextField.class, PatternColorizationDialog.PATTERN_FIELD_NAME);
        // an empty pattern is refused and keeps the dialog open
        GuiTestSupport.onEdt(() -> patternDialog.getOkButton().doClick());
        assertTrue(patternDialog.isVisible());
        // The count is absolute: nothing in this class clears GuiTestSupport.messages, so it
        // assumes no earlier step left a message there.
        assertEquals(1, GuiTestSupport.messages.size());
        GuiTestSupport.onEdt(() -> {
            // The spaces around the text are there on purpose: the stored pattern is expected as
            // "com.foo", which shows that the input is trimmed.
            field.setText("  com.foo  ");
            patternDialog.getOkButton().doClick();
        });
        // Joining here waits for addItem to finish, so the new entry is in the list before it is
        // read.
        GuiTestSupport.get(add);

        ColorizationEntry entry = list.getElements().get(0);
        assertEquals("com.foo", entry.getPattern());
        // Blue and case-sensitive are never set by the test, so these two checks pin the defaults
        // of a new entry.
        assertEquals(Color.BLUE, entry.getColor());
        assertTrue(entry.getOptions().isCaseSensitive());
        assertTrue(dialog[0].isModified());

        // canceling an edit leaves the entry unchanged
        GuiTestSupport.onEdt(() -> list.setSelectedElement(entry));
        CompletableFuture<Object> edit = GuiTestSupport.start(() -> {
            list.editItem();
            return null;
        });
        PatternColorizationDialog editDialog = GuiTestSupport.waitForDialog(PatternColorizationDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(editDialog, InputTextField.class, null).setText("other");
            editDialog.getCancelButton().doClick();
        });
        GuiTestSupport.get(edit);
        // assertSame compares identity only: it shows that cancel put no new entry in place, not
        // that the entry's fields kept their values.
        assertSame(entry, list.getElements().get(0));
    }
}
