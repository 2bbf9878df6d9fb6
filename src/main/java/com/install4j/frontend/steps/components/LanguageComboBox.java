/*
 * Fills the combo box once, at construction, with the registry's languages; getSelectedLanguage
 * returns the selection cast to a Language.
 */
package com.install4j.frontend.steps.components;

import com.install4j.dsl.annotations.LanguageRegistry;

import javax.swing.JComboBox;

/**
 * Combo box with all languages of the language registry.
 */
public class LanguageComboBox extends JComboBox<LanguageRegistry.Language> {

    public LanguageComboBox() {
        super(LanguageRegistry.getInstance().getLanguages());
    }

    public LanguageRegistry.Language getSelectedLanguage() {
        return (LanguageRegistry.Language)getSelectedItem();
    }
}
