/*
 * Loads the list of available languages from a languages file under a configured resource
 * directory and hands out message bundles per language, with the "en" bundle as parent.
 * setResourceDirectory must be called before the first getInstance, and it also discards the
 * cached registry so that the next getInstance reloads from the new directory. The constructor
 * reads the file once, and lookups by id then go through an in-memory map. getLanguage, getFile
 * and getBundle fall back to the default language for an unknown id.
 */
package com.install4j.dsl.annotations;

import com.install4j.runtime.util.FileResourceBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class LanguageRegistry {

    public static final String DEFAULT_LANGUAGE = "en";

    private static final String MESSAGES_DIR_NAME = "messages";
    private static final String LANGUAGES_FILE_NAME = "languages";
    private static final String MESSAGE_FILE_PREFIX = "messages_";
    private static final String MESSAGE_FILE_EXTENSION = "utf8";

    /**
     * Static and shared. It is read only when a registry is constructed.
     */
    private static volatile File resourceDirectory;

    public static void setResourceDirectory(File resourceDir) {
        resourceDirectory = resourceDir;
        // Dropping the instance forces the next getInstance to rebuild against the new directory.
        // A registry reference obtained earlier keeps its old data.
        instance = null;
    }

    private static volatile LanguageRegistry instance;

    public static LanguageRegistry getInstance() {
        // Built lazily on first use; construction throws if no resource directory was set.
        if (instance == null) {
            instance = new LanguageRegistry();
        }
        return instance;
    }

    public static class Language {
        private String id;
        private String name;
        private String label;
        private String fileName;

        private Language(String id, String name, String label, String fileName) {
            this.id = id;
            this.name = name;
            this.label = label;
            this.fileName = fileName;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getStyledName() {
            // Appends the id in bracketed markup with a formatting suffix to the plain name. The
            // label built in loadLanguages uses the plain "Name [id]" form instead.
            return name + " {[" + id + "]:f:(128,128,128)}";
        }

        public String getFileName() {
            return fileName;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private File messagesDirectory;
    /**
     * The map serves lookup by id and the list keeps file order. An id repeated in the file leaves
     * the last entry in the map but every entry in the list.
     */
    private Map<String, Language> languagesById = new HashMap<>();
    private List<Language> languages = new ArrayList<>();

    public LanguageRegistry() {
        loadLanguages();
    }

    public Language[] getLanguages() {
        // Returns a new array in the order the languages file listed them.
        Language[] result = new Language[languages.size()];
        return languages.toArray(result);
    }

    public Language getLanguage(String id) {
        Language language = languagesById.get(id);
        // Unknown ids, including null, fall back to the default language.
        if (language == null) {
            return getDefaultLanguage();
        } else {
            return language;
        }
    }

    /**
     * Null for an id that is not registered.
     */
    public Language findLanguage(String id) {
        return languagesById.get(id);
    }

    public Language getDefaultLanguage() {
        // Null when no "en" line with an existing message file was loaded.
        return languagesById.get(DEFAULT_LANGUAGE);
    }

    public File getFile(String languageId) {
        Language language = getLanguage(languageId);
        // Resolves the file name stored for the language against the messages directory; an
        // unknown id yields the default language's file.
        return new File(messagesDirectory, language.getFileName());
    }

    public ResourceBundle getDefaultBundle() {
        try {
            // No parent bundle is given, since this bundle is the root of the fallback chain.
            return new FileResourceBundle(getFile(DEFAULT_LANGUAGE), null);
        } catch (IOException e) {
            throw new RuntimeException("resource file for id " + DEFAULT_LANGUAGE + " does not exist");
        }
    }

    public FileResourceBundle getBundle(String languageId) {
        // A new default bundle is built first as parent, so keys missing in the requested language
        // are looked up in the "en" file.
        ResourceBundle parentBundle = getDefaultBundle();
        try {
            return new FileResourceBundle(getFile(languageId), parentBundle);
        } catch (IOException e) {
            throw new RuntimeException("resource file for id " + languageId + " does not exist");
        }
    }

    private void loadLanguages() {
        // Precondition for every construction, including the one made by getInstance.
        if (resourceDirectory == null) {
            throw new IllegalStateException("LanguageRegistry.setResourceDirectory was not called");
        }
        messagesDirectory = new File(resourceDirectory, MESSAGES_DIR_NAME);
        File languagesFile = new File(messagesDirectory, LANGUAGES_FILE_NAME);
        if (!languagesFile.exists()) {
            throw new RuntimeException(languagesFile.getPath() + " does not exist.");
        }
        // each line has the form id=name; languages without a message file are skipped
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(languagesFile))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Splits on "=": "de=Deutsch" gives id "de", name "Deutsch" and label "Deutsch
                // [de]". A bare "de", a "de=" whose trailing empty piece split drops, and "a=b=c"
                // all give another length and are skipped.
                String[] parts = line.split("=");
                if (parts.length != 2) {
                    continue;
                }
                String id = parts[0];
                String name = parts[1];
                String label = name + " [" + id + "]";
                // For id "de" the expected file is messages_de.utf8 in the messages directory.
                // Only the bare file name is kept in the Language.
                File potentialFile = new File(messagesDirectory, MESSAGE_FILE_PREFIX + id + "." + MESSAGE_FILE_EXTENSION);
                if (!potentialFile.exists()) {
                    continue;
                }
                Language language = new Language(id, name, label, potentialFile.getName());
                languagesById.put(id, language);
                languages.add(language);
            }
        } catch (IOException e) {
            // Read failures become unchecked, so neither the constructor nor getInstance declares
            // a checked exception.
            throw new RuntimeException(e);
        }
    }
}
