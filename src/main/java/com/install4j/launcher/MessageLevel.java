/*
 * Message levels, of which only WARNING changes the layout. It prefixes the first line with
 * "[WARNING] " and indents later lines by the prefix width, all in the muted style. INFO and
 * VERBOSE return text unchanged and have an empty indent.
 */
package com.install4j.launcher;

import org.jetbrains.annotations.NotNull;

public enum MessageLevel {
    WARNING {
        @Override
        protected @NotNull String formatLine(@NotNull String line) {
            // Example: "a\nb" becomes muted "[WARNING] " and muted "a", then a newline, ten spaces
            // and muted "b".
            String[] lines = line.split("\n");
            StringBuilder sb = new StringBuilder();
            for (String s : lines) {
                if (sb.isEmpty()) {
                    sb.append(ConsoleFormatter.muted(WARNING_PREFIX));
                } else {
                    sb.append('\n');
                    sb.append(getIndent());
                }
                sb.append(ConsoleFormatter.muted(s));
            }
            return sb.toString();
        }

        @Override
        public String getIndent() {
            return " ".repeat(WARNING_PREFIX.length());
        }
    },
    INFO, VERBOSE;

    private static final String WARNING_PREFIX = "[WARNING] ";

    public static String formatWarning(String line) {
        return WARNING.formatLine(line);
    }

    protected @NotNull String formatLine(@NotNull String line) {
        return line;
    }

    public String getIndent() {
        return "";
    }
}
