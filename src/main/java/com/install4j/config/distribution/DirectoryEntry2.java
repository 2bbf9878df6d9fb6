/*
 * Models a distribution-tree entry that takes a whole directory from the build host. On top of the
 * inherited fields it holds a placement mode, a sub-directory, a list of excluded suffixes, a
 * directory permission mode with its own override flag, and a nested exclusion list. The base
 * class's writeTo and readFrom call writeExtraAttributes and readExtraAttributes, which store
 * these fields as attributes on the same entry element. The exclusion list then writes or reads
 * its own child element inside that entry element. Setters fire a property change with the old and
 * new values before storing the new one. collectSuffixes merges the project-wide suffix list and
 * this entry's list into one ordered set with wildcards removed.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.util.VersionCheck;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom2.Element;
import org.jetbrains.annotations.Nullable;

@XsdComplexType
public class DirectoryEntry2 extends DistributionEntry {

    @XsdElementName
    @XsdDoc("Distribution tree entry that pulls a directory (or specific files inside it) from the build host into the install. → doc/concepts/files.md (Distribution tree)")
    public static final String DIR_ENTRY_ELEMENT = "dirEntry";
    @XsdDoc("How this directory contributes content.")
    private static final String ENTRY_MODE_ATTR = "entryMode";
    @XsdDoc("Optional sub-path appended to the entry's location, used when entryMode=\"subdir\".")
    private static final String SUB_DIRECTORY_ATTR = "subDirectory";
    @XsdDoc("Comma-separated list of filename suffix patterns to exclude. Asterisks are stripped; '*.bak' becomes 'bak'.")
    private static final String EXCLUDE_SUFFIXES_ATTR = "excludeSuffixes";
    @XsdDoc("Octal directory permission mode applied when overrideDirMode=true (e.g. '755'). Used on Unix-like targets.")
    private static final String DIR_MODE_ATTR = "dirMode";
    @XsdDoc("When true, dirMode replaces the directory's original permissions; otherwise the original mode (or the project default) is preserved.")
    private static final String OVERRIDE_DIR_MODE_ATTR = "overrideDirMode";

    /**
     * Each default is both the initial field value and the default passed to the matching write
     * helper in writeExtraAttributes, so a fresh entry and a written one agree.
     */
    private static final EntryMode DEFAULT_ENTRY_MODE = EntryMode.DIRECT;
    private static final String DEFAULT_SUB_DIRECTORY = "";
    private static final String DEFAULT_EXCLUDE_SUFFIXES = "";
    private static final String DEFAULT_DIR_MODE = "755";
    private static final boolean DEFAULT_OVERRIDE_DIR_MODE = false;

    private EntryMode entryMode = DEFAULT_ENTRY_MODE;
    private String subDirectory = DEFAULT_SUB_DIRECTORY;
    private String excludeSuffixes = DEFAULT_EXCLUDE_SUFFIXES;
    private String dirMode = DEFAULT_DIR_MODE;
    private boolean overrideDirMode = DEFAULT_OVERRIDE_DIR_MODE;

    /**
     * Created once in the constructor and never replaced, except that a clone gets its own copy.
     * readExtraAttributes fills it in place, so a reference from getExclusions stays valid.
     */
    private ExclusionList exclusions;

    /**
     * The exclusion list is created after the super constructor has run, so getConfig already
     * returns this entry's config and the list shares it.
     */
    public DirectoryEntry2(ProjectFile projectFile) {
        super(projectFile, DIR_ENTRY_ELEMENT);
        exclusions = new ExclusionList(getConfig());
    }

    public EntryMode getEntryMode() {
        return entryMode;
    }

    /**
     * The change event is fired before the assignment because it needs the old value still held in
     * the field.
     */
    public void setEntryMode(EntryMode entryMode) {
        firePropertyChange(ENTRY_MODE_ATTR, this.entryMode, entryMode);
        this.entryMode = entryMode;
    }

    /**
     * The flag is passed unchanged to resolvePath, the same helper the base class uses for the
     * source file path.
     */
    public String getEffectiveSubDirectory(boolean variables) {
        return resolvePath(subDirectory, variables);
    }

    public void setSubDirectory(String subDirectory) {
        firePropertyChange(SUB_DIRECTORY_ATTR, this.subDirectory, subDirectory);
        this.subDirectory = subDirectory;
    }

    public String getEffectiveExcludeSuffixes(boolean variables) {
        return resolvePath(excludeSuffixes, variables);
    }

    public void setExcludeSuffixes(String excludeSuffixes) {
        firePropertyChange(EXCLUDE_SUFFIXES_ATTR, this.excludeSuffixes, excludeSuffixes);
        this.excludeSuffixes = excludeSuffixes;
    }

    /**
     * Returns the live list, not a copy, so edits made through it change this entry and what the
     * next write emits.
     */
    public ExclusionList getExclusions() {
        return exclusions;
    }

    /**
     * super.clone copies the exclusions reference as it is, so without this step the copy and the
     * original would edit one list. Writing the list into a scratch element and reading it back
     * gives the copy its own list with the same items. This works because EntryGroup.writeTo adds
     * a child to the element it is given and readFrom looks that child up again.
     */
    @Override
    public Object clone() {
        DirectoryEntry2 copy = (DirectoryEntry2)super.clone();
        Element element = new Element(DIR_ENTRY_ELEMENT);
        exclusions.writeTo(element);
        copy.exclusions = new ExclusionList(getConfig());
        copy.exclusions.readFrom(element);
        return copy;
    }

    public String getDirMode() {
        return dirMode;
    }

    /**
     * Fallback order is this entry's dirMode when overrideDirMode is set, then the node's link
     * target, then the project default. For example, with the override off and a null node, the
     * result is the project's default directory mode even if dirMode holds another value.
     */
    public String getEffectiveDirMode(@Nullable FileTreeNode linkTreeNode) {
        if (overrideDirMode) {
            return dirMode;
        }
        String linkTarget = linkTreeNode != null ? linkTreeNode.getLinkTarget() : null;
        return linkTarget != null ? linkTarget : getProject().getDefaultDirMode();
    }

    public void setDirMode(String fileMode) {
        firePropertyChange("fileMode", this.dirMode, fileMode);
        this.dirMode = fileMode;
    }

    public boolean isOverrideDirMode() {
        return overrideDirMode;
    }

    public void setOverrideDirMode(boolean overrideDirMode) {
        firePropertyChange("overrideDirMode", this.overrideDirMode, overrideDirMode);
        this.overrideDirMode = overrideDirMode;
    }

    /**
     * A LinkedHashSet keeps the first-seen order and drops duplicates, so global suffixes come
     * first and a suffix found in both lists appears once. With both flags false the set is empty.
     * This entry's list is resolved with variables set to true.
     */
    public Set<String> collectSuffixes(boolean includeGlobalSuffixes, boolean includeThisEntrySuffixes) {
        Set<String> result = new LinkedHashSet<>();
        if (includeGlobalSuffixes) {
            addSuffixTokens(result, getProject().getGlobalExcludeSuffixes(true));
        }
        if (includeThisEntrySuffixes) {
            addSuffixTokens(result, getEffectiveExcludeSuffixes(true));
        }
        return result;
    }

    private void addSuffixTokens(Set<String> result, String suffixes) {
        StringTokenizer tokenizer = new StringTokenizer(suffixes, ",");
        while (tokenizer.hasMoreElements()) {
            // StringTokenizer skips empty pieces between commas, but a piece made only of
            // asterisks and spaces becomes an empty string and is still added. For example,
            // "*.bak, *.tmp,,*" gives ".bak", ".tmp" and "", so the dot stays.
            String suffix = tokenizer.nextToken().replace('*', ' ').trim();
            result.add(suffix);
        }
    }

    @Override
    protected void writeExtraAttributes(Element element) {
        // Base-class extras are written first. The exclusion child element is added last, after
        // all attributes of this class are on the element.
        super.writeExtraAttributes(element);
        writeEnum(element, ENTRY_MODE_ATTR, entryMode, DEFAULT_ENTRY_MODE);
        writeString(element, SUB_DIRECTORY_ATTR, subDirectory, DEFAULT_SUB_DIRECTORY);
        writeString(element, EXCLUDE_SUFFIXES_ATTR, excludeSuffixes, DEFAULT_EXCLUDE_SUFFIXES);
        writeString(element, DIR_MODE_ATTR, dirMode, DEFAULT_DIR_MODE);
        writeBoolean(element, OVERRIDE_DIR_MODE_ATTR, overrideDirMode, DEFAULT_OVERRIDE_DIR_MODE);
        exclusions.writeTo(element);
    }

    @Override
    protected void readExtraAttributes(Element element) {
        super.readExtraAttributes(element);
        // Each read passes the current field value as its fallback, so an attribute missing from
        // the element leaves the field unchanged, which is the default on a fresh entry. entryMode
        // must be read before the check below, because that check uses the value just read.
        entryMode = (EntryMode)readEnum(element, ENTRY_MODE_ATTR, entryMode);
        subDirectory = readString(element, SUB_DIRECTORY_ATTR, subDirectory);
        excludeSuffixes = readString(element, EXCLUDE_SUFFIXES_ATTR, excludeSuffixes);
        dirMode = readString(element, DIR_MODE_ATTR, dirMode);
        overrideDirMode = readBoolean(element, OVERRIDE_DIR_MODE_ATTR, overrideDirMode);

        // exclusions of subdir entries are only read from files of version 5.0.9 or later
        String fileVersion = getConfig().getFileVersion();
        // Exclusions are read whenever the mode is not SUBDIR, and also when the file version is
        // null, empty, or does not start with a digit. Otherwise the result of
        // VersionCheck.checkCompatible decides. When the read is skipped, the list keeps whatever
        // it held before.
        if (getEntryMode() != EntryMode.SUBDIR || fileVersion == null || fileVersion.isEmpty() || !Character.isDigit(fileVersion.charAt(0)) || VersionCheck.checkCompatible("5.0.9", fileVersion)) {
            exclusions.readFrom(element);
        }
    }
}
