package com.install4j.compiler.windows;

import com.install4j.runtime.launcher.LauncherConstants;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Turns the launcher messages of one language into the numbered strings of an executable: the
 * message "exe4j." + MESSAGE_IDS[i] gets the id 1000 + i, with the application name filled in.
 */
public class MessagesCompiler {
    private static final String MESSAGE_KEY_PREFIX = "exe4j.";

    private final ResourceBundle messages;
    private final String applicationName;

    public MessagesCompiler(ResourceBundle messages, String applicationName) {
        this.messages = messages;
        this.applicationName = applicationName;
    }

    public Map<Integer, String> compile() {
        Map<Integer, String> result = new TreeMap<>();
        for (int i = 0; i < LauncherConstants.MESSAGE_IDS.length; i++) {
            String key = MESSAGE_KEY_PREFIX + LauncherConstants.MESSAGE_IDS[i];
            if (messages.containsKey(key)) {
                String text = messages.getString(key).replace('|', ' ');
                result.put(1000 + i, text.replaceAll("%APPLICATION_NAME%", Matcher.quoteReplacement(applicationName)));
            }
        }
        return result;
    }
}
