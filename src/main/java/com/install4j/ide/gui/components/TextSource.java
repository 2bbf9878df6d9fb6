/*
 * Groups the Kind enum, whose noun names the file kind in messages, for example "Create a new HTML
 * file".
 */
package com.install4j.ide.gui.components;

/**
 * Where the text of a localized file editor comes from.
 */
public class TextSource {
    /**
     * The kind of file that is edited.
     */
    public enum Kind {
        I18N("localization file"),
        TEXT("text file"),
        HTML("HTML file");

        private final String noun;

        Kind(String noun) {
            this.noun = noun;
        }

        public String getNoun() {
            return noun;
        }
    }
}
