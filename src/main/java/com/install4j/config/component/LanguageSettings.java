/*
 * Extends a language entry with two flags for the language-selection dialog and a list of
 * additional Language objects. readExtras and writeExtras carry these to and from XML: the flags
 * as attributes, and the languages as <language> children of an <additionalLanguages> element,
 * each filled by the Language's own read or write. The list is held in one final field that is
 * cleared and refilled on each read.
 */
package com.install4j.config.component;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.Language;
import com.install4j.b.b.classpath.LanguageEntry;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class LanguageSettings extends LanguageEntry {

  /**
   * Additional languages that ship with the installer; users see them in the language-selection dialog.
   */
  @XsdDoc("Additional languages that ship with the installer; users see them in the language-selection dialog.")
  private static final String ADDITIONAL_LANGUAGES_ELEMENT = "additionalLanguages";
  /**
   * Tag of each entry in <additionalLanguages>; other child tags there are ignored on read.
   */
  private static final String LANGUAGE_ELEMENT = "language";

  /**
   * When true, the installer's language-selection dialog is skipped when the OS locale matches a configured language.
   */
  @XsdDoc("When true, the installer's language-selection dialog is skipped when the OS locale matches a configured language.")
  private static final String SKIP_LANGUAGE_SELECTION_ATTRIBUTE = "skipLanguageSelection";
  /**
   * When true, the installer's language-selection dialog is rendered in the principal language regardless of OS locale.
   */
  @XsdDoc("When true, the installer's language-selection dialog is rendered in the principal language regardless of OS locale.")
  private static final String LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE_ATTRIBUTE = "languageSelectionInPrincipalLanguage";

  private static final boolean DEFAULT_SKIP_LANGUAGE_SELECTION = false;

  private static final boolean DEFAULT_LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE = false;

  /**
   * Final, so the same list object survives every readExtras call; only its contents are replaced.
   */
  private final List<Language> languages2 = new ArrayList<>();

  private boolean skipLanguageSelection = DEFAULT_SKIP_LANGUAGE_SELECTION;

  private boolean languageSelectionInPrincipalLanguage = DEFAULT_LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE;


  public LanguageSettings(ProjectFile config) {
    super(config);
  }

  /**
   * Returns the field itself, not a new list, so changes made by the caller are what writeExtras
   * saves.
   */
  public List<Language> createDefaultLanguages() {
    return languages2;
  }

  public boolean getSkipLanguageSelection() {
    return skipLanguageSelection;
  }

  public void setSkipLanguageSelection(boolean skipLanguageSelection) {
    // Fired before the assignment so the old value is still in the field when passed.
    firePropertyChange(SKIP_LANGUAGE_SELECTION_ATTRIBUTE, this.skipLanguageSelection, skipLanguageSelection);
    this.skipLanguageSelection = skipLanguageSelection;
  }

  public boolean getLanguageSelectionInPrincipalLanguage() {
    return languageSelectionInPrincipalLanguage;
  }

  public void setLanguageSelectionInPrincipalLanguage(boolean languageSelectionInPrincipalLanguage) {
    firePropertyChange(LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE_ATTRIBUTE, this.languageSelectionInPrincipalLanguage, languageSelectionInPrincipalLanguage);
    this.languageSelectionInPrincipalLanguage = languageSelectionInPrincipalLanguage;
  }

  @Override
  protected void writeExtras(Element element) {
    // Flags are written alongside their DEFAULT_ constants, both false.
    setBooleanAttribute(element, SKIP_LANGUAGE_SELECTION_ATTRIBUTE, skipLanguageSelection, DEFAULT_SKIP_LANGUAGE_SELECTION);
    setBooleanAttribute(element, LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE_ATTRIBUTE, languageSelectionInPrincipalLanguage, DEFAULT_LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE);
    // Built even with no languages, holding one <language> child per entry in list order.
    Element languages = new Element(ADDITIONAL_LANGUAGES_ELEMENT);
    for (Language language : languages2) {
      Element languageElement = new Element(LANGUAGE_ELEMENT);
      language.write(languageElement);
      languages.addContent(languageElement);
    }
    addChildElement(languages, element);
  }

  @Override
  protected void readExtras(Element element) {
    skipLanguageSelection = getBooleanAttribute(element, SKIP_LANGUAGE_SELECTION_ATTRIBUTE, skipLanguageSelection);
    languageSelectionInPrincipalLanguage = getBooleanAttribute(element, LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE_ATTRIBUTE, languageSelectionInPrincipalLanguage);
    // Cleared before reading so a second read replaces the languages rather than appending to
    // them; if <additionalLanguages> is absent the list stays empty.
    languages2.clear();
    Element languagesElement = element.getChild(ADDITIONAL_LANGUAGES_ELEMENT);
    if (languagesElement != null) {
      for (Element languageElement : (List<Element>) languagesElement.getChildren(LANGUAGE_ELEMENT)) {
        // Each entry gets a fresh Language created from getConfig(), which fills itself from its
        // element before being added.
        Language language = new Language(getConfig());
        language.read(languageElement);
        languages2.add(language);
      }
    }
  }
}
