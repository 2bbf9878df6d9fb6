package com.install4j.compiler.unix;

import com.welneria.internal.io.UncheckedWriter;

import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Escapes double quotes and backslashes with a backslash so the output can be embedded in a double-quoted shell string.
 */
public class EscapingWriter extends UncheckedWriter {
    public EscapingWriter(Writer writer) {
        super(writer);
    }

    @Override
    public void write(int i) {
        // Only double quotes and backslashes are escaped. Every other char passes through unchanged.
        if (i == '"' || i == '\\')
            super.write('\\');
        super.write(i);
    }

    @Override
    public void write(@NotNull char[] chars, int off, int len) {
        // The range is clamped to the array, so an out-of-range off or len writes fewer chars
        // instead of throwing.
        int end = Math.min(off + len, chars.length);
        for (int i = Math.max(off, 0); i < end; i++) {
            write(chars[i]);
        }
    }

    @Override
    public void write(@NotNull String str, int off, int len) {
        // This overload does not clamp, so a range past the end throws from charAt.
        for (int i = off; i < off + len; i++) {
            char aChar = str.charAt(i);
            write(aChar);
        }
    }
}
