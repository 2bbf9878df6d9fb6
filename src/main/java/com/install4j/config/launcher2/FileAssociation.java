/*
 * Holds one file-extension binding for a launcher (extension, description, MIME type, extra
 * arguments, an open-is-safe flag and optional per-association icon images) and maps it to and
 * from a JDOM element. The base class LauncherAssociation creates the child element named by
 * getElementName, writes launcherId on it and then calls writeContent; on reading it takes
 * launcherId first and then calls readContent. So the two methods here handle only this class's
 * own attributes and the nested iconImageFiles list. Getters that take a resolve flag pass the raw
 * field through resolvePath, and getDescription also resolves the result against the project's
 * languages.
 */
package com.install4j.config.launcher2;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;

/**
 * Windows file-extension association that routes files of the given
 * extension to the chosen launcher.
 *
 * Multiple extensions are comma-separated in
 * {@link #getExtension(boolean)}.
 */
@XsdComplexType
public final class FileAssociation extends LauncherAssociation {
    /**
     * MsixMedia.readChildren matches child element names against this constant to decide when to
     * create a FileAssociation, so saved projects depend on this exact text.
     */
    @XsdElementName
    public static final String ELEMENT_NAME = "fileAssociation";

    /**
     * The whole comma-separated list is kept as one string; nothing in this class splits it.
     */
    @XsdDoc("File extension without leading dot. Multiple extensions can be separated with commas.")
    @XsdRequired
    public static final String EXTENSION = "extension";

    @XsdDoc("Human-readable type description. May contain i18n variables.")
    @XsdRequired
    public static final String DESCRIPTION = "description";

    @XsdDoc("MIME content type, e.g. \"application/x-foo\".")
    public static final String MIME_TYPE = "mimeType";

    @XsdDoc("Extra command-line arguments passed before the file path when the launcher is invoked via this association. The file path is appended automatically as a quoted argument.")
    public static final String ADDITIONAL_PARAMETERS = "additionalParameters";

    @XsdDoc("When true, marks the file type as safe to open without a SmartScreen prompt.")
    public static final String OPEN_IS_SAFE = "openIsSafe";

    @XsdDoc("When true, iconImageFiles drives the per-association tile icon; when false, the launcher's icon is used.")
    public static final String CUSTOMIZE_ICON = "customizeIcon";

    @XsdDoc("PNG image files used as the source for this association's per-tile icon. Only consulted when customizeIcon is true.")
    public static final String ICON_IMAGE_FILES = "iconImageFiles";

    /**
     * Names of the nested entries inside the iconImageFiles element: one file element per image,
     * with its path in the path attribute.
     */
    private static final String FILE_ELEMENT = "file";
    private static final String PATH_ATTRIBUTE = "path";

    /**
     * These defaults are handed to writeAttribute next to each value and used as read fallbacks in
     * readContent, so a missing attribute resets its field to empty or false.
     */
    public static final String DEFAULT_EXTENSION = "";
    public static final String DEFAULT_DESCRIPTION = "";
    public static final String DEFAULT_MIME_TYPE = "";
    public static final String DEFAULT_ADDITIONAL_PARAMETERS = "";
    public static final boolean DEFAULT_OPEN_IS_SAFE = false;
    public static final boolean DEFAULT_CUSTOMIZE_ICON = false;

    private String extension = DEFAULT_EXTENSION;
    private String description = DEFAULT_DESCRIPTION;
    private String mimeType = DEFAULT_MIME_TYPE;
    private String additionalParameters = DEFAULT_ADDITIONAL_PARAMETERS;
    private boolean openIsSafe = DEFAULT_OPEN_IS_SAFE;
    private boolean customizeIcon = DEFAULT_CUSTOMIZE_ICON;
    /**
     * Starts as an empty mutable list; the setter can replace it with a caller-owned list.
     */
    private List<String> iconImageFiles = new ArrayList<String>();

    public FileAssociation(ProjectFile projectFile) {
        super(projectFile);
    }

    /**
     * With resolve false the stored text is returned as typed; with resolve true it goes through
     * resolvePath first.
     */
    public String getExtension(boolean resolve) {
        return resolvePath(extension, resolve);
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getDescription(boolean resolve) {
        // The first stage is the same resolvePath step used by the other string getters.
        String desc = resolvePath(description, resolve);
        // The second stage runs only when resolving and a config is attached; without a config
        // only resolvePath is applied. The config is cast to ProjectConfig to reach the template
        // language list used for resolving.
        if (resolve && getConfig() != null) {
            desc = getConfig().getProjectOptions().resolveValueIn(desc, ((ProjectConfig) getConfig()).getTemplates().getLanguageSettings().getLanguages());
        }
        return desc;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMimeType(boolean resolve) {
        return resolvePath(mimeType, resolve);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getAdditionalParameters(boolean resolve) {
        return resolvePath(additionalParameters, resolve);
    }

    public void setAdditionalParameters(String additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    public boolean isOpenIsSafe() {
        return openIsSafe;
    }

    public void setOpenIsSafe(boolean openIsSafe) {
        this.openIsSafe = openIsSafe;
    }

    public boolean isCustomizeIcon() {
        return customizeIcon;
    }

    public void setCustomizeIcon(boolean customizeIcon) {
        this.customizeIcon = customizeIcon;
    }

    /**
     * Returns the live list, so edits made through it change what writeContent emits and what
     * equals and hashCode see.
     */
    public List<String> getIconImageFiles() {
        return iconImageFiles;
    }

    /**
     * Stores the given reference without copying, so this object and the caller share the list
     * afterwards.
     */
    public void setIconImageFiles(List<String> iconImageFiles) {
        this.iconImageFiles = iconImageFiles;
    }

    @Override
    protected String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    protected void writeContent(Element elem) {
        // Each scalar is written together with its default, the same default that readContent
        // falls back to.
        writeAttribute(elem, EXTENSION, extension, DEFAULT_EXTENSION);
        writeAttribute(elem, DESCRIPTION, description, DEFAULT_DESCRIPTION);
        writeAttribute(elem, MIME_TYPE, mimeType, DEFAULT_MIME_TYPE);
        writeAttribute(elem, ADDITIONAL_PARAMETERS, additionalParameters, DEFAULT_ADDITIONAL_PARAMETERS);
        writeBooleanAttribute(elem, OPEN_IS_SAFE, openIsSafe, DEFAULT_OPEN_IS_SAFE);
        writeBooleanAttribute(elem, CUSTOMIZE_ICON, customizeIcon, DEFAULT_CUSTOMIZE_ICON);
        // An empty list writes no iconImageFiles element at all. For ["a.png", "b.png"] the result
        // is an iconImageFiles element holding two file elements with path="a.png" and
        // path="b.png".
        if (!iconImageFiles.isEmpty()) {
            Element files = new Element(ICON_IMAGE_FILES);
            for (String file : iconImageFiles) {
                Element f = new Element(FILE_ELEMENT);
                writeRequiredString(f, PATH_ATTRIBUTE, file);
                files.addContent(f);
            }
            elem.addContent(files);
        }
    }

    @Override
    protected void readContent(Element elem) {
        extension = readAttribute(elem, EXTENSION, DEFAULT_EXTENSION);
        description = readAttribute(elem, DESCRIPTION, DEFAULT_DESCRIPTION);
        mimeType = readAttribute(elem, MIME_TYPE, DEFAULT_MIME_TYPE);
        additionalParameters = readAttribute(elem, ADDITIONAL_PARAMETERS, DEFAULT_ADDITIONAL_PARAMETERS);
        openIsSafe = readBooleanAttribute(elem, OPEN_IS_SAFE, DEFAULT_OPEN_IS_SAFE);
        customizeIcon = readBooleanAttribute(elem, CUSTOMIZE_ICON, DEFAULT_CUSTOMIZE_ICON);
        // The list is cleared first so that reading an element twice replaces the entries instead
        // of appending them. If the iconImageFiles element is missing, the list stays empty.
        iconImageFiles.clear();
        Element files = elem.getChild(ICON_IMAGE_FILES);
        if (files != null) {
            for (Element f : files.getChildren(FILE_ELEMENT)) {
                // Read with a null fallback; a file element whose path is missing or empty is
                // skipped rather than added as an empty entry.
                String path = readPathAttribute(f, PATH_ATTRIBUTE, null);
                if (path != null && !path.isEmpty()) {
                    iconImageFiles.add(path);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test keeps a FileAssociation from ever equalling a LauncherUrlHandler,
        // even one with the same launcher id.
        if (o == null || getClass() != o.getClass()) return false;
        FileAssociation that = (FileAssociation) o;
        // Compares the launcher id from the base class plus every field of this class; icon files
        // must match in the same order.
        return openIsSafe == that.openIsSafe &&
               customizeIcon == that.customizeIcon &&
               getLauncherId().equals(that.getLauncherId()) &&
               extension.equals(that.extension) &&
               description.equals(that.description) &&
               mimeType.equals(that.mimeType) &&
               additionalParameters.equals(that.additionalParameters) &&
               iconImageFiles.equals(that.iconImageFiles);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects hash alike. The hash
        // changes whenever a field or the icon list is mutated, so an instance should not be
        // changed while it is stored in a hash-based collection.
        return Objects.hash(getLauncherId(), extension, description, mimeType, additionalParameters, openIsSafe, customizeIcon, iconImageFiles);
    }
}
