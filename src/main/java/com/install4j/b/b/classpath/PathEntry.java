package com.install4j.b.b.classpath;

import com.welneria.internal.util.TextUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.launcher2.LauncherFiles;

import java.io.File;
import java.io.IOException;

import org.jdom2.Element;

/**
 * One file-system entry whose location may hold a single wildcard in its file name. Equality and
 * hashing use only the class and the raw location.
 */
@XsdComplexType
public abstract class PathEntry extends ConfigSection implements Cloneable {
    @XsdDoc("Filesystem path to this entry. May contain a single '*' wildcard in the file-name part for version-glob matching (the shortest match wins). Resolved relative to distributionSourceDir.")
    public static final String locationAttr = "location";
    private static final String emptyString = "";

    public interface PathResolver {
        String[] listMatches(String path, final String prefix, final String suffix);
    }

    public static class FileSystemResolver implements PathResolver {
        private final File startDir;

        public FileSystemResolver(File startDir) {
            this.startDir = startDir;
        }

        @Override
        public String[] listMatches(String path, final String prefix, final String suffix) {
            File dir;
            // A null path means the location had no parent directory, so startDir is listed.
            if (path == null) dir = startDir;
            else if (new File(path).isAbsolute()) dir = new File(path);
            else dir = new File(startDir, path);
            // File.list returns null when dir is not a readable directory. Example: "lib-*.jar"
            // keeps names starting "lib-" and ending ".jar".
            return dir.list((dir1, name) -> name.startsWith(prefix) && name.endsWith(suffix));
        }
    }

    private String tagName;
    private String location = emptyString;

    public PathEntry(ProjectFile config, String tagName) {
        super(config);
        this.tagName = tagName;
    }

    /**
     * @param expandCompilerVariables whether compiler variables should be expanded or not
     * @return the location
     */
    public String resolveLocation(boolean expandCompilerVariables) {
        return resolvePath(location, expandCompilerVariables);
    }

    public File getCanonicalLocation() {
        // Resolved against "."; if canonicalization throws IOException, the non-canonical file is
        // returned.
        File dir = LauncherFiles.resolveFile(resolveAgainst("."), getConfig());
        try {
            return dir.getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
            return dir;
        }
    }

    /**
     * Resolves the location of the entry against the specified <code>configDir</code>
     *
     * @param configDir a directory
     * @return the <code>location</code> of the jar, resolved against the specified <code>configDir</code>
     */
    public String resolveAgainst(String configDir) {
        File dir = new File(configDir);
        // An absolute configDir is used as given; a relative one is resolved only when a config is
        // present.
        if (!dir.isAbsolute()) {
            if (getConfig() != null) {
                dir = LauncherFiles.resolveFile(configDir, this);
            }
        }
        return resolveWildcard(new FileSystemResolver(dir));
    }

    /**
     * Resolves the location (can contain at most one wildcard) to a single file name to be used on launch. The shortest name is preferred for
     * file names that contain multiple version numbers ("file-1.jar" will be chosen over "file-1-beta1.jar").
     * @param pathResolver a callback to list files. Only used to list file names if the file name contains a wildcard, you can specify null otherwise.
     * @return the location with the wildcard in the file name component resolved or the location as is, if it does not contain a wildcard.
     */
    public String resolveWildcard(PathResolver pathResolver) {
        String sourceName = resolveLocation(true);
        String path = sourceName;
        final String fileName = new File(sourceName).getName();
        // Only a file name with exactly one '*' is expanded. Zero or several leave the location as
        // is, and a '*' in the directory part is never expanded.
        if (TextUtil.countOccurrences('*', fileName) == 1) {
            int starPos = fileName.indexOf('*');
            final String prefix = fileName.substring(0, starPos);
            final String suffix = fileName.substring(starPos + 1);
            String dirString = new File(sourceName).getParent();
            String[] list = pathResolver.listMatches(dirString, prefix, suffix);
            // With no match the location comes back unresolved, still containing '*'.
            if (list == null || list.length <= 0) return path;
            String shortest = shortestMatch(list);
            // Example: "lib/app-*.jar" matching "app-1.jar" and "app-1-beta1.jar" gives "lib" +
            // separator + "app-1.jar".
            if (dirString == null) path = shortest;
            else path = dirString + File.separator + shortest;
        } else if (path.endsWith(File.separator)) {
            // Only a single trailing separator is removed, and only for paths without a wildcard.
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Requires a non-empty list. On equal lengths the earlier name wins, so the result depends on
     * listing order.
     */
    private static String shortestMatch(String[] list) {
        String shortest = list[0];
        for (int i = 1; i < list.length; i++) {
            final String match = list[i];
            if (match.length() < shortest.length()) shortest = match;
        }
        return shortest;
    }

    public void setLocation(String location) {
        firePropertyChange(locationAttr, this.location, location);
        this.location = location;
    }

    @Override
    protected boolean hasLocation() {
        return true;
    }

    @Override
    public final void writeXml(Element parent) {
        Element pathElement = new Element(tagName);
        // The hook may rewrite the location for output; by default it returns it unchanged.
        String referentLocation = expandLocation(location, pathElement);
        writeAttribute(pathElement, locationAttr, referentLocation, emptyString);
        writeExtras(pathElement);
        appendElement(pathElement, parent);
    }

    protected String expandLocation(String referentLocation, Element e) {
        return referentLocation;
    }

    @Override
    public final void readXml(Element e) {
        String referentLocation = readAttribute(e, locationAttr, location);
        // Mirror of expandLocation: the stored location is whatever collapseLocation returns.
        this.location = collapseLocation(referentLocation, e);
        readExtras(e);
    }

    protected String collapseLocation(String referentLocation, Element e) {
        return referentLocation;
    }

    @XsdFillsElement
    protected void writeExtras(Element pathElement) {
    }

    protected void readExtras(Element pathElement1) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PathEntry that = (PathEntry) o;
        // Only the raw location is compared; flags such as failOnError do not affect equality.
        return location.equals(that.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public Object clone() {
        try {
            // Object.clone is shallow, so the copy shares field references with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{");
        sb.append("location='").append(location).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String toLocationName(File file) {
        // Returns only the last name component of file.
        return file.getName();
    }
}
