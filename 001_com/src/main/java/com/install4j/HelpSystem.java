package com.install4j;

import com.install4j.api.Util;

import java.io.File;
import java.net.MalformedURLException;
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

    /**
     * Hands the page of the topic to the desktop's browser.
     */
    public void showTopic(String topic) {
        try {
            Util.showUrl(URI.create(getTopicUrl(topic)).toURL());
        } catch (MalformedURLException e) {
            System.err.println("Could not open help topic " + topic + ": " + e.getMessage());
        }
    }
}
