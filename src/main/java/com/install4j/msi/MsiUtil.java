/*
 * Derives a stable product code from an application id and version using a name-based UUID. It
 * formats GUIDs the way MSI properties expect them. It also packs stream names into the compact
 * character form used inside the MSI compound file.
 */
package com.install4j.msi;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Product codes and the names of the streams that hold an MSI database.
 */
public class MsiUtil {

    /**
     * Exactly 64 characters, so every index fits in six bits; a character's position here is the
     * code it gets in a packed name.
     */
    private static final String NAME_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz._";
    private static final char TABLE_PREFIX = 0x4840;

    /**
     * The same application id and version always give the same code.
     */
    public static UUID createProductCode(String applicationId, String version) {
        // The slash keeps the id and version apart, so id "a1" with version "2" differs from id
        // "a" with version "12".
        return UUID.nameUUIDFromBytes((applicationId + "/" + version).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Upper case in braces, as MSI properties hold GUIDs.
     */
    public static String formatGuid(UUID uuid) {
        return "{" + uuid.toString().toUpperCase(Locale.ROOT) + "}";
    }

    /**
     * Packs the name the way MSI stores stream names: two name characters in one character where
     * both are letters, digits, dots or underscores, one otherwise. Table streams are marked with a
     * prefix.
     */
    static String encodeStreamName(String name, boolean table) {
        StringBuilder result = new StringBuilder();
        if (table) {
            result.append(TABLE_PREFIX);
        }
        for (int i = 0; i < name.length(); i++) {
            int first = NAME_CHARACTERS.indexOf(name.charAt(i));
            // A character outside the table is copied unchanged and never paired with its
            // neighbour.
            if (first < 0) {
                result.append(name.charAt(i));
            } else if (i + 1 < name.length() && NAME_CHARACTERS.indexOf(name.charAt(i + 1)) >= 0) {
                // ++i consumes the second character so the loop skips it; its index goes above the
                // low six bits, e.g. "ab" gives indices 36 and 37 and the char 0x3800 + 36 + 37*64
                // = 0x4164.
                result.append((char)(0x3800 + first + (NAME_CHARACTERS.indexOf(name.charAt(++i)) << 6)));
            } else {
                // A table character with no table character after it stands alone, e.g. a final
                // "a" becomes 0x4800 + 36 = 0x4824.
                result.append((char)(0x4800 + first));
            }
        }
        return result.toString();
    }
}
