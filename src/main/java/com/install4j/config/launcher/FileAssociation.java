/*
 * Holds one macOS file association for a launcher: extension, description, icon file, role and
 * handler rank, each starting at a named default. Getters for the string values can resolve
 * variables, and the description also resolves i18n values against the project's languages.
 * writeExtras wraps the fields in a new fileAssociation element added to the given parent.
 * readExtras reads them straight from the element it is passed, so the caller must pass the
 * association element itself. equals, hashCode and printSummary all cover the same five fields.
 */
package com.install4j.config.launcher;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.config.ProjectConfig;
import com.install4j.report.TableWriter;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.File;
import java.io.PrintWriter;
import java.util.Objects;

import org.jdom2.Element;

@XsdComplexType
public class FileAssociation extends ConfigSection {

    @XsdElementName
    @XsdDoc("macOS-side static file association registered in the launcher's Info.plist (CFBundleDocumentTypes). \u2192 doc/concepts/launchers.md (File associations)")
    public static final String ELEMENT_NAME = "fileAssociation";

    @XsdRequired
    @XsdDoc("File extension (without leading dot).")
    private static final String EXTENSION_KEY = "extension";

    @XsdRequired
    @XsdDoc("Human-readable type description shown in Finder. May contain i18n variables.")
    private static final String DESCRIPTION_KEY = "description";

    @XsdDoc("Path to a per-association .icns file. Empty falls back to the launcher's icon.")
    private static final String ICON_FILE_KEY = "iconFile";

    @XsdDoc("Maps to the macOS CFBundleTypeRole key in the launcher\'s Info.plist.")
    private static final String ROLE_KEY = "role";

    @XsdDoc("Maps to the macOS LSHandlerRank key. Controls precedence among apps that handle the same extension.")
    private static final String HANDLER_RANK_KEY = "handlerRank";

    /**
     * These defaults serve both as initial field values and as the defaults handed to the write
     * and read helpers.
     */
    public static final String EMPTY_EXTENSION = "";
    public static final String EMPTY_DESCRIPTION = "";
    public static final String EMPTY_ICON_FILE = "";
    public static final MacRole DEFAULT_ROLE = MacRole.VIEWER;
    public static final HandlerRank DEFAULT_HANDLER_RANK = HandlerRank.DEFAULT;

    private String extension = EMPTY_EXTENSION;
    private String description = EMPTY_DESCRIPTION;
    private String iconFile = EMPTY_ICON_FILE;
    private MacRole role = DEFAULT_ROLE;
    private HandlerRank handlerRank = DEFAULT_HANDLER_RANK;

    public FileAssociation(ProjectFile projectFile) {
        super(projectFile);
    }

    public String getExtension(boolean resolveVariables) {
        return resolvePath(extension, resolveVariables);
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Resolution runs in two stages: path-style resolution first, then project-option values for
     * the configured languages. Without an attached config, or with resolveVariables false, the
     * second stage is skipped.
     */
    public String getDescription(boolean resolveVariables) {
        String result = resolvePath(description, resolveVariables);
        if (resolveVariables && getConfig() != null) {
            // The cast requires the attached config to be a ProjectConfig.
            result = getConfig().getProjectOptions().resolveValueIn(result, ((ProjectConfig) getConfig()).getTemplates().getLanguageSettings().getLanguages());
        }
        return result;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconFile(boolean resolveVariables) {
        return resolvePath(iconFile, resolveVariables);
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    public MacRole getRole() {
        return role;
    }

    public void setRole(MacRole role) {
        this.role = role;
    }

    public HandlerRank getHandlerRank() {
        return handlerRank;
    }

    public void setHandlerRank(HandlerRank handlerRank) {
        this.handlerRank = handlerRank;
    }

    @Override
    public void writeExtras(Element e) {
        // Each field is written into the new element together with its default, and the element is
        // added to e only after all five are written.
        Element elem = new Element(ELEMENT_NAME);
        writeString(elem, EXTENSION_KEY, extension, EMPTY_EXTENSION);
        writeString(elem, DESCRIPTION_KEY, description, EMPTY_DESCRIPTION);
        writePath(elem, ICON_FILE_KEY, iconFile, EMPTY_ICON_FILE);
        writeEnum(elem, ROLE_KEY, role, DEFAULT_ROLE);
        writeEnum(elem, HANDLER_RANK_KEY, handlerRank, DEFAULT_HANDLER_RANK);
        e.addContent(elem);
    }

    @Override
    public void readExtras(Element e) {
        // Missing values fall back to the same defaults used when writing; the enum results are
        // cast because readEnum is not typed to the specific enum.
        extension = readString(e, EXTENSION_KEY, EMPTY_EXTENSION);
        description = readString(e, DESCRIPTION_KEY, EMPTY_DESCRIPTION);
        iconFile = readPath(e, ICON_FILE_KEY, EMPTY_ICON_FILE);
        role = (MacRole)readEnum(e, ROLE_KEY, DEFAULT_ROLE);
        handlerRank = (HandlerRank)readEnum(e, HANDLER_RANK_KEY, DEFAULT_HANDLER_RANK);
    }

    /**
     * Rewrites the stored icon reference when a referenced file moves from oldFile to newFile;
     * only iconFile is affected.
     */
    public void relocateIconFile(File oldFile, File newFile) {
        iconFile = ProjectConfig.resolveReference(iconFile, oldFile, newFile);
    }

    @Override
    public boolean equals(Object o) {
        // The exact class check means a subclass instance never equals a FileAssociation. The
        // string fields must be non-null, since equals is called on them directly.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileAssociation that = (FileAssociation) o;
        return extension.equals(that.extension)
                && description.equals(that.description)
                && iconFile.equals(that.iconFile)
                && role == that.role
                && handlerRank == that.handlerRank;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        return Objects.hash(extension, description, iconFile, role, handlerRank);
    }

    /**
     * Blank description and icon values go through valueIf with false, while role and rank print
     * their display labels from toString.
     */
    public void printSummary(PrintWriter writer) {
        TableWriter.writeTable(writer, new String[][]{
                {"Extension", extension},
                {"Description", TableWriter.valueIf(!description.isBlank(), description)},
                {"Icon file", TableWriter.valueIf(!iconFile.isBlank(), iconFile)},
                {"Role", role.toString()},
                {"Handler rank", handlerRank.toString()},
        });
    }
}
