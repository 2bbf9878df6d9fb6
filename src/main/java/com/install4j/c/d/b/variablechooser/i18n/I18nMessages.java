/*
 * Turns literal field text into an I18N message. register configures the action; createKey asks
 * for a key and appends the key with the escaped text to the custom localization file; toReference
 * turns the key into the placeholder that replaces the text.
 */
package com.install4j.c.d.b.variablechooser.i18n;

import com.welneria.internal.gui.InputDialogBuilder;
import com.welneria.internal.gui.WindowUtil;
import com.install4j.b.b.classpath.Language;
import com.install4j.config.component.LanguageSettings;
import com.install4j.config.variable.VariableDescriptor;
import com.install4j.config.variable.VariableKind;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the text of a field into a new message of the principal language's custom localization
 * file.
 */
public class I18nMessages {
    /**
     * Start of an I18N placeholder; text that already contains it holds a message reference.
     */
    private static final String REFERENCE_START = "${" + VariableKind.I18N.getScheme() + ":";

    /**
     * Names the action and enables it only for plain text, when the language has a custom
     * localization file to take the message.
     */
    public static void register(Action action, String text, Language language) {
        action.putValue(Action.NAME, "Create I18N Message From Text");
        action.setEnabled(!text.isEmpty() && !text.contains(REFERENCE_START) && !language.getLocalizationFile(false).trim().isEmpty());
    }

    /**
     * Asks for a key and appends the text under it to the custom localization file. Returns null
     * if the user cancels or the file cannot be written.
     */
    @Nullable
    public static String createKey(String text, LanguageSettings languageSettings) {
        String fileName = languageSettings.getLanguages().getLocalizationFile(true);
        String key = new InputDialogBuilder(WindowUtil.getActiveWindow()).title("Create I18N Message").label("Message key:")
                .validator((value, dialog) -> value.trim().matches("[^\\s=:#!]+")).show();
        if (key == null) {
            return null;
        }
        key = key.trim();
        // Backslashes are doubled before newlines become \n; otherwise the backslash of the new
        // escape would be doubled too. For example, a\b, a line break and c are written as
        // a\\b\nc. The leading separator keeps the entry off a last line that has no line break.
        String line = System.lineSeparator() + key + "=" + text.replace("\\", "\\\\").replace("\n", "\\n") + System.lineSeparator();
        try {
            // CREATE with APPEND makes the file when it is missing and otherwise adds to its end,
            // leaving existing entries untouched.
            Files.writeString(new File(fileName).toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(WindowUtil.getActiveWindow(), "Could not write " + fileName + ": " + e.getMessage(), "Create I18N Message", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return key;
    }

    public static String toReference(String key) {
        return VariableKind.I18N.toPlaceholder(new VariableDescriptor(key, ""));
    }
}
