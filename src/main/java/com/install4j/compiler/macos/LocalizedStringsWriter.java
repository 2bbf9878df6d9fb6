/*
 * Writes one language's Localizable.strings file into a "<languageId>.lproj" directory of an app
 * bundle tree. createLocalization writes a UTF-16LE temp file with a byte-order mark, always adds
 * the error keys, and adds the common keys on request. writeStrings turns each resource bundle
 * value into a quoted "key"="value"; line, escaping it and converting {n} placeholders into
 * positional %n$@ specifiers.
 */
package com.install4j.compiler.macos;

import com.install4j.b.b.classpath.Language;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.runtime.installer.frontend.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.function.Function;

public class LocalizedStringsWriter {

    public static final String[] commonKeys = Messages.keysWithoutLeadingDot(new String[]{".WizardCaption", ".PrepareInstaller", ".ButtonCancel",
            ".MacMenuAbout", ".MacMenuServices", ".MacMenuHide", ".MacMenuHideOthers", ".MacMenuShowAll", ".MacMenuQuit",
    });
    public static final String[] errorKeys = Messages.keysWithoutLeadingDot(new String[]{".AppleJavaMinVersionError", "exe4j.InternalError",
            ".NonWritablePackDir"});
    /**
     * Changes only the key used for the bundle lookup; the key written to the file stays the
     * original one.
     */
    public static final Function<String, String> keyRemapper = s -> s.replace("AppleJavaMinVersionError", "UseInstallerWithJDK");

    public static FileTreeNode createLocalization(Language language, FileTreeNode appPackage, boolean addCommonStrings, boolean useEnglishForRemappedWarnings, File tempDir) throws IOException {
        FileTreeNode lproj = appPackage.getOrCreateDirectory(language.getLanguageId() + ".lproj");
        // The temp file lives in tempDir, and the tree node refers to this file rather than to a
        // copy.
        File localizable = File.createTempFile("Localizable", ".strings", tempDir);
        FileOutputStream stream = new FileOutputStream(localizable);
        // UTF-16 LE BOM
        stream.write(0xff);
        // Written as raw bytes because the UTF_16LE charset emits no byte-order mark itself.
        stream.write(0xfe);
        PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_16LE));
        ResourceBundle bundle = language.getResourceBundle();
        // When useEnglishForRemappedWarnings is true, lookups use the original key; otherwise
        // AppleJavaMinVersionError is read from UseInstallerWithJDK.
        Function<String, String> errorKeyMapper = useEnglishForRemappedWarnings ? Function.identity() : keyRemapper;
        writeStrings(printWriter, bundle, errorKeys, errorKeyMapper);
        if (addCommonStrings) {
            writeStrings(printWriter, bundle, commonKeys, Function.identity());
        }
        // Closing flushes the writer and the file stream before the file is added to the tree.
        printWriter.close();
        lproj.addEntry("Localizable.strings", localizable);
        return lproj;
    }

    public static void writeStrings(PrintWriter printWriter, ResourceBundle bundle, String[] keys, Function<String, String> keyMapper) {
        for (String key : keys) {
            // Percent signs are doubled so they stay literal once placeholders become %
            // specifiers; a key missing from the bundle makes getString throw.
            String value = bundle.getString(keyMapper.apply(key)).replaceAll("%", "%%");
            // Only one pair of surrounding quotes is stripped; inner quotes are escaped on the
            // next step.
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length()-1);
            }
            value = value.replaceAll("\"", "\\\\\"");
            int i = 0;
            while (true) {
                // Example: "Copy {0} to {1}" becomes "Copy %1$@ to %2$@"; the loop stops at the
                // first index with no match, so {1} without {0} is left as it is.
                String replaced = value.replaceAll("\\{" + i + "}", "%" + (i + 1) + "\\$@");
                if (replaced.equals(value)) {
                    break;
                }
                value =replaced;
                i++;
            }
            // Newlines become a literal backslash-n, giving lines such as
            // "ButtonCancel"="Cancel";.
            printWriter.println("\"" + key + "\"=\"" + value.replaceAll("\\n", "\\\\n") + "\";");
        }
    }
}
