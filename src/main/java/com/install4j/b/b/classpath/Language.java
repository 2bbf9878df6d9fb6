/*
 * Describes one launcher language by its code and an optional custom localization file, and serves
 * its messages as a ResourceBundle. getResourceBundle takes the built-in bundle from the language
 * registry, lets loadBundle layer the custom file over it, and wraps the result so that string
 * messages have project variables resolved on each lookup. The wrapped bundle is cached until a
 * setter clears it or the custom file's modification time no longer matches the one recorded at
 * load.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.ResourceBundleSource;
import com.install4j.runtime.util.DefaultPropertyResourceBundle;
import com.install4j.runtime.util.FileResourceBundle;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.ResourceBundle;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

/**
 * One supported launcher language. Combines a language code, a built-in
 * resource bundle, and an optional custom localization file that overrides
 * individual messages.
 */
@XsdComplexType
public class Language extends ConfigSection implements ResourceBundleSource {
    @XsdElementName
    @XsdDoc(
            value = "One supported language. "
                    + "\u2192 doc/wizard.md (Messages)",
            product = "exe4j"
    )
    public static final String LANGUAGE = "language";
    /** Language code (e.g. {@code en}, {@code de}, {@code fr}). */
    @XsdDoc("ISO language code (e.g. 'en', 'de', 'fr') of this language entry.")
    private static final String ID = "id";
    /**
     * Optional path to a bundle overriding built-in messages for this language.
     */
    @XsdDoc(
            value = "Path to a custom .properties resource bundle that "
                    + "overrides built-in translations for this language. "
                    + "\u2192 doc/concepts/launchers.md (i18n)"
    )
    private static final String CUSTOM_LOCALIZATION_FILE = "customLocalizationFile";
    private static final String EMPTY = "";
    /**
     * Both constructors first set "en"; the second then replaces it with the given code.
     */
    private String languageId;
    private String localizationFile;
    /**
     * Cached wrapped bundle; null means getResourceBundle rebuilds it on the next call.
     */
    private ResourceBundle bundle;
    /**
     * Modification time of the custom file at its last load, which isBundleStale compares against.
     */
    private long lastModified;

    public Language(ProjectFile projectFile) {
        super(projectFile);
        this.languageId = "en";
        this.localizationFile = "";
    }

    public Language(ProjectFile projectFile, String languageId) {
        super(projectFile);
        this.languageId = "en";
        this.localizationFile = "";
        this.languageId = languageId;
    }

    /**
     * Falls back to the registry's default language when the code is unknown, so an unrecognized
     * code such as "xx" resolves to the default.
     */
    public LanguageRegistry.Language resolveLanguage() {
        LanguageRegistry registry = LanguageRegistry.getInstance();
        LanguageRegistry.Language info = registry.getLanguage(this.languageId);
        if (info == null) {
            info = registry.getDefaultLanguage();
        }

        return info;
    }

    public String getLanguageId() {
        return this.languageId;
    }

    public void setLanguageId(String languageId) {
        this.firePropertyChange("id", this.languageId, languageId);
        this.languageId = languageId;
        // Clearing the cache makes the next getResourceBundle load the new language's bundle.
        this.bundle = null;
    }

    public String getLocalizationFile(boolean resolve) {
        return this.resolvePath(this.localizationFile, resolve);
    }

    public void setLocalizationFile(String localizationFile) {
        this.firePropertyChange("customLocalizationFile", this.localizationFile, localizationFile);
        this.localizationFile = localizationFile;
        this.bundle = null;
    }

    /**
     * Writes attributes into the element it is given instead of creating a child, and read takes
     * that same element.
     */
    @Override
    @XsdFillsElement
    public void write(Element element) {
        this.setAttribute(element, "id", this.languageId);
        this.writePathAttribute(element, "customLocalizationFile", this.localizationFile, "");
    }

    @Override
    public void read(Element element) {
        this.languageId = this.readAttribute(element, "id", this.languageId);
        this.localizationFile = this.readPathAttribute(element, "customLocalizationFile", this.localizationFile);
    }

    @Override
    public ResourceBundle getResourceBundle() {
        if (this.bundle == null || this.isBundleStale()) {
            // The registry's built-in bundle is handed to loadBundle as the parent of any custom
            // bundle.
            ResourceBundle loadedBundle = this.loadBundle(LanguageRegistry.getInstance().getBundle(this.languageId));
            final ResourceBundle delegate = loadedBundle;
            // String values have the project's variables replaced on lookup
            this.bundle = new ResourceBundle() {
                @Override
                protected Object handleGetObject(@NotNull String key) {
                    // getObject throws MissingResourceException for an unknown key; only String
                    // values are resolved, and any other value is returned unchanged.
                    Object value = delegate.getObject(key);
                    if (value instanceof String) {
                        value = Language.this.getConfig().getProjectOptions().resolveValue((String)value);
                    }

                    return value;
                }

                @Override
                @NotNull
                public Enumeration<String> getKeys() {
                    return delegate.getKeys();
                }
            };
        }

        return this.bundle;
    }

    /**
     * Reports stale only when a custom file is set, exists, and has a modification time different
     * from the one at load; with no file, or a missing one, the cached bundle is kept.
     */
    private boolean isBundleStale() {
        String file = this.getLocalizationFile(true);
        if (file.trim().isEmpty()) {
            return false;
        } else {
            File bundleFile = LauncherFiles.resolveFile(file, this.getConfig());
            if (!bundleFile.exists()) {
                return false;
            } else {
                return bundleFile.lastModified() != this.lastModified;
            }
        }
    }

    /**
     * Returns parentBundle unchanged when no file is set, the file does not exist, or reading it
     * fails; otherwise it returns a bundle built from the file, with parentBundle passed as its
     * parent.
     */
    public ResourceBundle loadBundle(ResourceBundle parentBundle) {
        String file = this.getLocalizationFile(true);
        if (file.trim().isEmpty()) {
            return parentBundle;
        } else {
            File bundleFile = LauncherFiles.resolveFile(file, this.getConfig());
            if (!bundleFile.exists()) {
                return parentBundle;
            } else {
                // Recorded before reading, so after a failed read the file still counts as up to
                // date until it changes again.
                this.lastModified = bundleFile.lastModified();

                try {
                    // The suffix check ignores case and has no dot, so a name like msgs.PROPERTIES
                    // takes the properties path and any other name goes to FileResourceBundle.
                    if (file.toLowerCase().endsWith("properties")) {
                        return DefaultPropertyResourceBundle.create(bundleFile, parentBundle);
                    } else {
                        return new FileResourceBundle(bundleFile, parentBundle);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return parentBundle;
                }
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            Language language = (Language)other;
            // Only the code and the unresolved file path count; the cached bundle and its
            // timestamp are ignored, as in hashCode.
            if (!this.languageId.equals(language.languageId)) {
                return false;
            } else {
                return this.localizationFile.equals(language.localizationFile);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.languageId, this.localizationFile);
    }
}
