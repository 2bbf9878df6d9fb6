/*
 * Keeps the main-section entries in a map and any further text in a buffer. print writes the
 * section header, then the entries in insertion order, then the buffer.
 */
package com.install4j.runtime.installer.platform.unix;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Linux configuration file in the "[Section]" and "key=value" format of desktop entries and
 * systemd units. The main section comes first; content added by the user follows it as is.
 */
public abstract class UnixConfigFile {
    private final String mainSection;
    /**
     * LinkedHashMap keeps the order of first insertion, so adding a key again replaces its value
     * but keeps its place.
     */
    private final Map<String, String> mainEntries = new LinkedHashMap<>();
    private final StringBuilder content = new StringBuilder();

    protected UnixConfigFile(String mainSection) {
        this.mainSection = mainSection;
    }

    public void addToMain(String key, String value) {
        mainEntries.put(key, value);
    }

    /**
     * Adds lines of further sections or entries; blank content is ignored.
     */
    public void addContent(String text) {
        if (!text.isBlank()) {
            // Surrounding whitespace is stripped and one newline appended, so each added block
            // ends in exactly one line break.
            content.append(text.strip()).append('\n');
        }
    }

    public void print(Writer writer) {
        // Lines end in "\n" on every platform. The writer is flushed but not closed, so the caller
        // still owns it.
        PrintWriter pw = new PrintWriter(writer);
        pw.print("[" + mainSection + "]\n");
        mainEntries.forEach((key, value) -> pw.print(key + "=" + value + "\n"));
        pw.print(content);
        pw.flush();
    }
}
