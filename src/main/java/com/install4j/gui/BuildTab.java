/*
 * Holds the message formatter of one build; ProjectContext creates it from the MediaBuilder it
 * starts.
 */
package com.install4j.gui;

import com.install4j.launcher.LogMessage;

/**
 * The build shown in the main window, whose formatter gives its messages their titles.
 */
public class BuildTab {
    private final LogMessage.MessageFormatter messageFormatter;

    public BuildTab(LogMessage.MessageFormatter messageFormatter) {
        this.messageFormatter = messageFormatter;
    }

    public LogMessage.MessageFormatter getMessageFormatter() {
        return messageFormatter;
    }
}
