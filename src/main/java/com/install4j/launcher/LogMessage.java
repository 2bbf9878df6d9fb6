/*
 * Carries one log line with its level and an optional title for the console logger. The public
 * constructor formats the text through the level once. withPrefix builds a copy through the
 * private constructor with formatting off, so the prefixed text is not formatted again. The title
 * drives suppression through matchesTitle and the extra warning line through formatWithTitle.
 */
package com.install4j.launcher;

import com.welneria.internal.gui.text.Markup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogMessage {
    private String text;
    private MessageLevel level;
    private String title;

    public LogMessage(@NotNull String text, @NotNull MessageLevel level, @Nullable String title) {
        this(text, true, level, title);
    }

    private LogMessage(@NotNull String text, boolean format, @NotNull MessageLevel level, @Nullable String title) {
        this.text = format ? level.formatLine(text) : text;
        this.level = level;
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public String getPlainText() {
        // Removes every markup tag match, so the console prints the text without tags.
        return Markup.TAG_PATTERN.matcher(text).replaceAll("");
    }

    public MessageLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLevel(@NotNull MessageLevel messageLevel) {
        return messageLevel == getLevel();
    }

    public boolean isVerbose() {
        return isLevel(MessageLevel.VERBOSE);
    }

    public boolean isWarning() {
        return isLevel(MessageLevel.WARNING);
    }

    public LogMessage withPrefix(String prefix) {
        return new LogMessage(prefix + text, false, level, title);
    }

    public boolean matchesTitle(@NotNull LogMessage.MessageFormatter messageFormatter) {
        // Untitled messages never match, so a formatter cannot suppress them.
        if (title != null) {
            return messageFormatter.matches(title);
        } else {
            return false;
        }
    }

    public String formatWithTitle(@NotNull LogMessage.MessageFormatter messageFormatter) {
        if (title != null) {
            // The level's indent precedes the formatted title; without a title the result is
            // empty.
            return level.getIndent() + messageFormatter.format(title);
        } else {
            return "";
        }
    }

    public boolean isWarningWithTitle() {
        return isWarning() && title != null;
    }

    public interface MessageFormatter {
        boolean matches(String messageTitle);

        String format(String messageTitle);
    }
}
