package com.install4j;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * The help pages in the doc directory of the installation. A topic like
 * "install4j.concepts.codeSigning" is the page doc/concepts/codeSigning.md.
 */
public class HelpSystem {
    private final File docDir;

    public HelpSystem(File docDir) {
        this.docDir = docDir;
    }

    public String getTopicUrl(String topic) {
        String path = topic.substring(topic.indexOf('.') + 1).replace('.', '/');
        return new File(docDir, path + ".md").toURI().toString();
    }

    public void showTopic(String topic) {
        try {
            Desktop.getDesktop().browse(URI.create(getTopicUrl(topic)));
        } catch (IOException | UnsupportedOperationException e) {
            System.err.println("Could not open help topic " + topic + ": " + e.getMessage());
        }
    }
}
