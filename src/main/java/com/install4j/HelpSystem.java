/*
 * Turns a help topic into a request on the launcher's redirect under the "help" target, either as
 * a URL string or by asking the launcher to open it. Both paths share the same URL-encoded topic
 * parameter.
 */
package com.install4j;

import com.install4j.launcher.AbstractLauncher;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The help pages are the vendor's online help, reached through the redirect of the launcher
 * (AbstractLauncher.REDIR_URL) with the topic, such as "install4j.concepts.codeSigning".
 */
public class HelpSystem {
    public static final String HELP_TARGET = "help";

    public String getTopicUrl(String topic) {
        return AbstractLauncher.REDIR_URL + "?target=" + HELP_TARGET + "&" + getTopicParameter(topic);
    }

    /**
     * Hands the page of the topic to the desktop's browser.
     */
    public void showTopic(String topic) {
        AbstractLauncher.getInstance().openRedirectUrl(HELP_TARGET, getTopicParameter(topic));
    }

    private static String getTopicParameter(String topic) {
        // URLEncoder with UTF-8 keeps letters, digits and dots, so
        // "install4j.concepts.codeSigning" passes unchanged, while a space becomes "+".
        return "topic=" + URLEncoder.encode(topic, StandardCharsets.UTF_8);
    }
}
