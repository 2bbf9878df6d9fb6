/*
 * Wraps one Language object, created with code "en" by default, and persists it under a languages
 * element. Listeners added to or removed from this section are also added to or removed from the
 * Language, so changes inside it reach the same listeners. writeXml writes a principalLanguage
 * child only when the language differs from a fresh default, and writeExtras and readExtras let
 * subclasses add content to the same element.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

@XsdComplexType
public abstract class LanguageEntry extends ConfigSection {
    @XsdElementName
    @XsdDoc(value = "→ doc/wizard.md (Messages)", product = "exe4j")
    public static final String languagesTag = "languages";

    protected static final String principalLanguageTag = "principalLanguage";

    /**
     * Field initializers run after super(config), so createDefaultLanguages can already use
     * getConfig.
     */
    private Language languages = createDefaultLanguages();

    protected LanguageEntry(ProjectFile config) {
        super(config);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        languages.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        languages.removePropertyChangeListener(listener);
    }

    public Language getLanguages() {
        return languages;
    }

    @Override
    public void writeXml(Element parent) {
        Element e = new Element(languagesTag);
        // A new default is built for each comparison; what counts as different is defined by
        // Language.equals.
        if (!languages.equals(createDefaultLanguages())) {
            Element principalLanguageElement = new Element(principalLanguageTag);
            languages.writeXml(principalLanguageElement);
            e.addContent(principalLanguageElement);
        }
        writeExtras(e);
        appendElement(e, parent);
    }

    @Override
    public void readXml(Element project) {
        Element e = project.getChild(languagesTag);
        // Without a languages element nothing is read and readExtras is skipped, leaving current
        // values in place.
        if (e == null) return;
        Element principalLanguageElement = e.getChild(principalLanguageTag);
        if (principalLanguageElement != null)
            languages.readXml(principalLanguageElement);

        readExtras(e);
    }

    @XsdFillsElement
    protected void writeExtras(Element e) {
    }

    protected void readExtras(Element e) {
    }

    private Language createDefaultLanguages() {
        return new Language(getConfig(), "en");
    }

}
