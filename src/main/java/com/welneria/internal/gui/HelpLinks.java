/*
 * Builds anchor tags whose href is a help topic name; the text and the topic are inserted as they
 * are.
 */
package com.welneria.internal.gui;

import org.jetbrains.annotations.Nls;

/**
 * HTML links to help topics, for text shown in a MultilineLabel with hyperlinks enabled.
 */
public class HelpLinks {
    public static String createHelpLink(@Nls String text, String topic) {
        return "<a href=\"" + topic + "\">" + text + "</a>";
    }

    /**
     * A sentence that points to the help topic on the given subject.
     */
    public static String seeAlso(@Nls String subject, String topic) {
        // For subject "printing" and topic "print" this gives: See the <a href="print">help topic
        // on printing</a> for more information.
        return "See the " + createHelpLink("help topic on " + subject, topic) + " for more information.";
    }
}
