/*
 * Extends PathEntry with a file type and a mapping between special location prefixes and separate
 * XML attributes. expandLocation, the direction that sets attributes, moves a fileset prefix into
 * defaultFileset or filesetId and empties the location. It also moves an external-root prefix into
 * rootId and keeps only the relative path. collapseLocation, the direction that reads attributes,
 * rebuilds the prefixed location from those same attributes. getDisplayLocation looks up the
 * referenced root or file set in the project's file settings and builds readable text from it.
 */
package com.install4j.config.distribution;

import com.welneria.internal.util.TextUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdMergesIntoCaller;
import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.PathEntry;

import java.io.File;

import javax.annotation.Nullable;

import org.jdom2.Element;

@XsdComplexType
public class EntryItem extends PathEntry {

    @XsdElementName
    public static final String ELEMENT_NAME = "entry";

    public static final String FILE_TYPE_ATTR = "fileType";
    @XsdDoc("When true, this entry references the default file set; the location attribute is then ignored.")
    public static final String DEFAULT_FILESET_ATTR = "defaultFileset";
    @XsdDoc("When set, this entry references the contents of the file set with the given id; the location attribute is then ignored.")
    public static final String FILESET_ID_ATTR = "filesetId";
    @XsdDoc("Optional id of an installation root that prefixes the location attribute.")
    public static final String ROOT_ID_ATTR = "rootId";

    private static final FileType DEFAULT_FILE_TYPE = FileType.REGULAR;

    private FileType fileType = DEFAULT_FILE_TYPE;

    public EntryItem(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        firePropertyChange(FILE_TYPE_ATTR, this.fileType, fileType);
        this.fileType = fileType;
    }

    @Override
    protected void writeExtras(Element element) {
        super.writeExtras(element);
        writeEnum(element, FILE_TYPE_ATTR, fileType, DEFAULT_FILE_TYPE);
    }

    @Override
    @XsdMergesIntoCaller
    protected String expandLocation(String location, Element element) {
        // The order is the super expansion, then the fileset step, then the root step. Because a
        // fileset reference empties the location, it never also produces a rootId.
        return applyExternalRoot(applyFilesetReference(super.expandLocation(location, element), element), element);
    }

    private String applyFilesetReference(String location, Element element) {
        // For example, ".i4j_fileset_abc" sets filesetId to "abc", and a bare ".i4j_fileset_" sets
        // defaultFileset to true. In both cases the location becomes "".
        String fileSetId = parseFilesetId(location);
        if (fileSetId != null) {
            if (fileSetId.isEmpty()) {
                setAttribute(element, DEFAULT_FILESET_ATTR, true);
            } else {
                setStringAttribute(element, FILESET_ID_ATTR, fileSetId);
            }
            location = "";
        }
        return location;
    }

    @Nullable
    private String parseFilesetId(String location) {
        if (location.startsWith(".i4j_fileset_")) {
            return location.substring(".i4j_fileset_".length());
        } else {
            return null;
        }
    }

    private String applyExternalRoot(String location, Element element) {
        // For example, ".i4j_external_r1/lib/a.jar" sets rootId to "r1" and leaves "lib/a.jar". A
        // bare ".i4j_external_r1" leaves "".
        ExternalRootRef externalRootRef = parseExternalRootRef(location);
        if (externalRootRef != null) {
            setStringAttribute(element, ROOT_ID_ATTR, externalRootRef.getRootId());
            location = externalRootRef.getRelativePath();
        }
        return location;
    }

    @Override
    protected void readExtras(Element element) {
        super.readExtras(element);
        fileType = (FileType)readEnum(element, FILE_TYPE_ATTR, fileType);
    }

    @Override
    protected String collapseLocation(String location, Element element) {
        // A non-empty filesetId takes precedence over defaultFileset, and either one replaces the
        // location entirely. The root step then runs on that result.
        return applyRootId(applyFilesetPrefix(super.collapseLocation(location, element), element), element);
    }

    private String applyFilesetPrefix(String location, Element element) {
        String fileSetId = readString(element, FILESET_ID_ATTR, "");
        if (!fileSetId.isEmpty()) {
            return ".i4j_fileset_" + fileSetId;
        }
        boolean defaultFileSet = readBoolean(element, DEFAULT_FILESET_ATTR, false);
        if (defaultFileSet) {
            return ".i4j_fileset_";
        }
        return location;
    }

    private String applyRootId(String location, Element element) {
        // For example, rootId "r1" with location "lib/a.jar" gives ".i4j_external_r1" plus the
        // platform separator plus "lib/a.jar". An empty location gives just ".i4j_external_r1".
        String rootId = readString(element, ROOT_ID_ATTR, "");
        if (!rootId.isEmpty()) {
            return joinPath(".i4j_external_" + rootId, location);
        }
        return location;
    }

    private String joinPath(String baseDir, String location) {
        if (!location.isEmpty()) {
            return baseDir + File.separator + location;
        }
        return baseDir;
    }

    @Nullable
    private ExternalRootRef parseExternalRootRef(String location) {
        if (location.startsWith(".i4j_external_")) {
            // Backslashes are treated as slashes for this search only. The id runs up to the first
            // separator, or to the end of the string if there is none, and the suffix keeps its
            // leading separator.
            int indexOfSlash = indexOfPathSeparator(location);
            int from = indexOfSlash == -1 ? location.length() : indexOfSlash;
            String rootId = location.substring(".i4j_external_".length(), from);
            return new ExternalRootRef(rootId, location.substring(from));
        } else {
            return null;
        }
    }

    private int indexOfPathSeparator(String string) {
        return string.replace('\\', '/').indexOf('/');
    }

    public String getDisplayLocation() {
        // A reference to an unknown root or file set leaves the raw stored location as it is.
        String displayLocation = resolveLocation(false);
        FileSettings variableSettings = ((ProjectConfig)getConfig()).getFileSettings();
        ExternalRootRef externalRootRef = parseExternalRootRef(displayLocation);
        if (externalRootRef != null) {
            Root root = variableSettings.findRoot(externalRootRef.rootId);
            if (root != null) {
                // Only one trailing separator is removed. For example, root "/opt/app/" with
                // relative path "lib" gives "/opt/app/lib" on a platform whose separator is "/".
                displayLocation = trimTrailingSeparator(root.getLocation(false)) + externalRootRef.getPathWithSeparator();
                // This happens when the root location is empty or just a separator and there is no
                // relative path.
                if (displayLocation.isEmpty()) {
                    displayLocation = ".";
                }
                String fileSetId = root.getFileset();
                if (!fileSetId.isEmpty()) {
                    Fileset fileSet = variableSettings.findFileSet(fileSetId);
                    if (fileSet != null) {
                        displayLocation = "File set \"" + fileSet.getName(false) + "\" : " + displayLocation;
                    }
                }
            }
        } else if (displayLocation.startsWith(".i4j_fileset_")) {
            String fileSetId = displayLocation.substring(".i4j_fileset_".length());
            if (fileSetId.isEmpty()) {
                displayLocation = "File set \"Default fileset\"";
            } else {
                Fileset fileSet = variableSettings.findFileSet(fileSetId);
                if (fileSet != null) {
                    displayLocation = "File set \"" + fileSet.getName(false) + "\"";
                }
            }
        }
        return TextUtil.toDisplayString(displayLocation);
    }

    private String trimTrailingSeparator(String location) {
        if (location.endsWith(File.separator)) {
            location = location.substring(0, location.length() - 1);
        }
        return location;
    }

    /**
     * Holds the root id and the path after it. The constructor removes at most one leading slash
     * or backslash, so "/lib" becomes "lib" and "//lib" becomes "/lib".
     */
    private static class ExternalRootRef {
        String rootId;
        String relativePath;

        public ExternalRootRef(String rootId, String suffix) {
            this.rootId = rootId;
            this.relativePath = !suffix.startsWith("/") && !suffix.startsWith("\\") ? suffix : suffix.substring(1);
        }

        public String getRootId() {
            return rootId;
        }

        public String getRelativePath() {
            return relativePath;
        }

        /**
         * Adds the platform separator back for display. An empty path stays empty, so no separator
         * is added after the root location.
         */
        public String getPathWithSeparator() {
            if (!relativePath.isEmpty()) {
                return File.separator + relativePath;
            } else {
                return relativePath;
            }
        }
    }
}
