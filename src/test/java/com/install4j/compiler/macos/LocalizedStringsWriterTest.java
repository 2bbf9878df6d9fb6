/*
 * Checks how bundle entries are written as strings-file lines: each key becomes a quoted
 * key="value" line ending in a semicolon, placeholders become numbered %n$@ specifiers, and
 * quotes, newlines and percent signs are escaped.
 */
package com.install4j.compiler.macos;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ListResourceBundle;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LocalizedStringsWriterTest {
    @Test
    void stringsGetNumberedPlaceholdersAndEscapes() {
        ListResourceBundle bundle = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"a", "\"Copy {0} to {1}\""}, {"b", "100% \"sure\"\n{0} {2}"}};
            }
        };
        StringWriter out = new StringWriter();
        LocalizedStringsWriter.writeStrings(new PrintWriter(out, true), bundle, new String[] {"a", "b"}, Function.identity());
        // Quotes around the whole value of a are dropped, while the inner quotes of b are escaped.
        // {0} becomes %1$@, and {2} in b is left as it is. Line separators are normalized so the
        // expectation holds on every OS.
        assertEquals("\"a\"=\"Copy %1$@ to %2$@\";\n\"b\"=\"100%% \\\"sure\\\"\\n%1$@ {2}\";\n", out.toString().replace(System.lineSeparator(), "\n"));
    }
}
