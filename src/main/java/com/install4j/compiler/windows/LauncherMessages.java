/*
 * Collects the localized texts that a Windows launcher shows, keyed by fixed integer message ids.
 * The constructor reads each text from the given resource bundle under a dot-prefixed key and
 * stores it in a sorted map. Two entries are formatted as they are stored: one with the product
 * name and one with a "%S" argument. Callers then read the finished map through getMessages.
 */
package com.install4j.compiler.windows;

import com.install4j.runtime.installer.frontend.Messages;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class LauncherMessages {
    private static final int CHOOSE_JAVA_EXE = 20000 + 4;
    private static final int LOCATE_JRE = 20000 + 6;
    static final int PREPARE_INSTALLER = 20000 + 7;
    private static final int INIT_CONNECTION = 20000 + 9;
    private static final int BUTTON_LOCATE = 20000 + 11;
    private static final int BUTTON_CANCEL = 20000 + 12;
    static final int WIZARD_CAPTION = 20000 + 13;
    private static final int JVM_START_ERROR = 20000 + 14;
    private static final int LAST_RUN_FAILED = 20000 + 15;
    private static final int FILE_CORRUPTED = 20000 + 16;
    private static final int DISK_SPACE_WARNING_TITLE = 20000 + 18;
    private static final int MINIMUM_VERSION = 20000 + 19;
    private static final int MAXIMUM_VERSION = 20000 + 20;
    private static final int USE_INSTALLER_WITH_JDK = 20000 + 21;

    /**
     * A TreeMap keeps the entries ordered by ascending message id. Each id is put exactly once, in
     * the constructor.
     */
    private SortedMap<Integer, String> messages = new TreeMap<Integer, String>();

    public LauncherMessages(ResourceBundle resourceBundle, String productName) {
        messages.put(CHOOSE_JAVA_EXE, lookupMessage(".ChooseJavaExe", resourceBundle));
        // Each % in the translated text is doubled before "%S" is passed to Messages.format as the
        // argument. This is the only entry that goes through this escaping.
        messages.put(LOCATE_JRE, Messages.format(escapePercent(lookupMessage(".LocateJre3", resourceBundle)), "%S"));
        messages.put(MINIMUM_VERSION, lookupMessage(".MinimumVersion", resourceBundle));
        messages.put(MAXIMUM_VERSION, lookupMessage(".MaximumVersion", resourceBundle));
        // The product name is inserted once, at construction, so each instance's text is fixed to
        // one product. This text is not percent-escaped.
        messages.put(PREPARE_INSTALLER, com.install4j.runtime.installer.frontend.Messages.format(lookupMessage(".PrepareInstaller", resourceBundle), productName));
        messages.put(INIT_CONNECTION, lookupMessage(".InitConnection", resourceBundle));
        messages.put(BUTTON_LOCATE, lookupMessage(".ButtonLocate", resourceBundle));
        messages.put(BUTTON_CANCEL, lookupMessage(".ButtonCancel", resourceBundle));
        messages.put(WIZARD_CAPTION, lookupMessage(".WizardCaption", resourceBundle));
        messages.put(JVM_START_ERROR, lookupMessage(".JvmStartError", resourceBundle));
        messages.put(LAST_RUN_FAILED, lookupMessage(".LastRunFailed", resourceBundle));
        messages.put(FILE_CORRUPTED, lookupMessage(".FileCorrupted", resourceBundle));
        messages.put(DISK_SPACE_WARNING_TITLE, lookupMessage(".DiskSpaceWarningTitle", resourceBundle));
        messages.put(USE_INSTALLER_WITH_JDK, lookupMessage(".UseInstallerWithJDK", resourceBundle));
    }

    @NotNull
    private String lookupMessage(@PropertyKey(resourceBundle = "com.install4j.runtime.messages.messages") @NotNull String key, ResourceBundle resourceBundle) {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so any
        // missing key makes the constructor fail.
        return resourceBundle.getString(key);
    }

    private String escapePercent(String escapePercent) {
        // replaceAll takes a regex, but "%" has no special meaning in either the pattern or the
        // replacement, so "50%" becomes "50%%".
        return escapePercent.replaceAll("%", "%%");
    }

    /**
     * Returns the internal map itself, so changes made through it alter this object's messages.
     */
    public Map<Integer, String> getMessages() {
        return messages;
    }

}
