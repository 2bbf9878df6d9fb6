/*
 * Holds a project's file configuration: scalar defaults for overwrite, uninstall, Unix modes and
 * timestamps, plus lists of file sets, roots, mount points, distribution entries and a tree of
 * components. Setters fire property-change events named by the same key constants that writeXml
 * and readXml use as XML names, so the GUI and the persisted form share one vocabulary. Lookups
 * scan the flat lists front to back, and component queries recurse through Folder nodes in
 * pre-order. readXml empties the four flat lists before refilling them, and writeReport renders
 * the section as HTML by reusing the tree models of the GUI steps.
 */
package com.install4j.config;

import com.welneria.internal.util.StringUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.component.Component2;
import com.install4j.config.component.ComponentNode;
import com.install4j.config.component.Folder;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.EntryItem;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.Fileset;
import com.install4j.config.distribution.Inclusion;
import com.install4j.config.distribution.MountPoint;
import com.install4j.config.distribution.OverwriteMode;
import com.install4j.config.distribution.Root;
import com.install4j.config.distribution.UninstallMode;
import com.install4j.config.distribution.VariableEntry;
import com.install4j.config.settings.ErrorAction;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.DslScope;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.gui.ProjectContext;
import com.install4j.report.ReportOptions;
import com.install4j.report.TableWriter;
import com.install4j.steps.FilesStep;
import com.install4j.files.steps.ComponentsStep;
import com.install4j.files.steps.DistributionTreeStep;
import com.install4j.gui.steps.files.components.ComponentTreeFilter;
import com.install4j.gui.steps.files.distribution.DistributionTreeFilter;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

@DslScope
@XsdComplexType
public class FileSettings extends ConfigSection {

    /**
     * Keeps only components whose getDownloadable() returns true; getIncludedEntries applies it,
     * and only Component2 nodes ever reach it because folders are walked, not tested.
     */
    private static final EntryFilter INCLUDED_FILTER = Component2::getDownloadable;

    /**
     * Name of the single wrapper element that writeXml adds to the parent and readXml looks up
     * again; the other element names below are its direct children.
     */
    @XsdElementName
    @XsdDoc(value = "File tree shipped with the installer. → doc/concepts/files.md")
    private static final String FILES_ELEMENT = "files";
    private static final String FILESETS_ELEMENT = "filesets";
    private static final String ROOTS_ELEMENT = "roots";
    private static final String MOUNT_POINTS_ELEMENT = "mountPoints";
    private static final String ENTRIES_ELEMENT = "entries";
    private static final String COMPONENTS_ELEMENT = "components";
    /**
     * The public keys below serve twice: as property names in the change events the setters fire
     * and as XML names passed to the read and write helpers.
     */
    @XsdDoc(value = "When true, modification timestamps from the source files are preserved on installation.")
    public static final String KEEP_MODIFICATION_TIMES = "keepModificationTimes";
    @XsdDoc(value = "How the build reacts to source files declared in the project that aren't present on disk. → doc/concepts/files.md")
    public static final String MISSING_FILES_STRATEGY = "missingFilesStrategy";
    @XsdDoc(value = "Comma-separated suffixes (e.g. \".bak,.tmp\") excluded from every directory and scan-directory entry. → doc/concepts/files.md")
    public static final String GLOBAL_EXCLUDE_SUFFIXES = "globalExcludeSuffixes";
    @XsdDoc(value = "Default overwrite policy when an installed file already exists. Per-entry settings can override.")
    public static final String DEFAULT_OVERWRITE_MODE = "defaultOverwriteMode";
    @XsdDoc(value = "Default uninstall policy. Per-entry settings can override.")
    public static final String DEFAULT_UNINSTALL_MODE = "defaultUninstallMode";
    @XsdDoc(value = "Overwrite policy for launcher executables specifically; allows a different default than defaultOverwriteMode.")
    public static final String LAUNCHER_OVERWRITE_MODE = "launcherOverwriteMode";
    @XsdDoc(value = "Default Unix file-mode bits in octal (e.g. \"644\"). Per-entry settings can override.")
    public static final String DEFAULT_FILE_MODE_KEY = "defaultFileMode";
    @XsdDoc(value = "Default Unix directory-mode bits in octal (e.g. \"755\").")
    public static final String DEFAULT_DIR_MODE_KEY = "defaultDirMode";
    @XsdDoc(value = "When true, symbolic links from the source tree are preserved as symlinks in the installer payload. Unix/macOS only.")
    public static final String PRESERVE_SYMLINKS = "preserveSymlinks";
    @XsdDoc(value = "When true, the source file's executable bit is preserved on installation. Unix/macOS only.")
    public static final String PRESERVE_MODE = "preserveMode";
    @XsdDoc(value = "When true, the installer's data files keep the files' own modification times instead of the time the build started.")
    public static final String REPRODUCIBLE = "reproducible";

    /**
     * Defaults handed to the write helpers alongside each value; the instance fields start from
     * these same values, so a freshly built section equals its defaults.
     */
    private static final boolean KEEP_MODIFICATION_TIMES_DEFAULT = false;
    private static final ErrorAction MISSING_FILES_STRATEGY_DEFAULT = ErrorAction.WARN;
    private static final String GLOBAL_EXCLUDE_SUFFIXES_DEFAULT = "";
    private static final OverwriteMode OVERWRITE_MODE_DEFAULT = OverwriteMode.ALWAYS_ASK_EXCEPT_FOR_UPDATE;
    private static final UninstallMode UNINSTALL_MODE_DEFAULT = UninstallMode.IF_CREATED;
    private static final OverwriteMode LAUNCHER_OVERWRITE_MODE_DEFAULT = OverwriteMode.IF_NEWER_OTHERWISE_ASK;
    /**
     * Modes are octal digit strings; nothing in this class parses or range-checks them, so any
     * text passed to setDefaultFileMode or setDefaultDirMode is stored and written as given.
     */
    public static final String DEFAULT_FILE_MODE = "644";
    public static final String DEFAULT_DIR_MODE = "755";
    public static final String DEFAULT_EXECUTABLE_MODE = "755";
    private static final boolean PRESERVE_SYMLINKS_DEFAULT = true;
    private static final boolean PRESERVE_MODE_DEFAULT = false;
    private static final boolean REPRODUCIBLE_DEFAULT = false;

    /**
     * Starts as Java's false, which equals KEEP_MODIFICATION_TIMES_DEFAULT.
     */
    private boolean keepModificationTimes;
    private ErrorAction missingFilesStrategy = MISSING_FILES_STRATEGY_DEFAULT;
    private String globalExcludeSuffixes = GLOBAL_EXCLUDE_SUFFIXES_DEFAULT;
    private OverwriteMode defaultOverwriteMode = OVERWRITE_MODE_DEFAULT;
    private UninstallMode defaultUninstallMode = UNINSTALL_MODE_DEFAULT;
    private OverwriteMode launcherOverwriteMode = LAUNCHER_OVERWRITE_MODE_DEFAULT;
    private String defaultFileMode = DEFAULT_FILE_MODE;
    private String defaultDirMode = DEFAULT_DIR_MODE;
    private boolean preserveSymlinks = PRESERVE_SYMLINKS_DEFAULT;
    private boolean preserveMode = PRESERVE_MODE_DEFAULT;
    private boolean reproducible = REPRODUCIBLE_DEFAULT;

    /**
     * Flat lists kept in insertion order; every lookup scans front to back and returns the first
     * match, so a duplicate id or name hides any later item with it.
     */
    private List<Fileset> fileSets = new ArrayList<>();
    private List<Root> roots = new ArrayList<>();
    private List<MountPoint> mountPoints = new ArrayList<>();
    private List<DistributionEntry> entries = new ArrayList<>();
    /**
     * Top level of the component tree; Folder nodes hold further ComponentNodes, and every
     * recursive walk in this class descends only through Folder.
     */
    private List<ComponentNode> components = new ArrayList<>();

    /**
     * All lists start empty and the scalar fields at their declared defaults; the project file is
     * passed on to ConfigSection.
     */
    public FileSettings(ProjectFile pf) {
        super(pf);
    }

    /**
     * Reads each entry's stored reference with getFile(false), resolves it through
     * ProjectConfig.resolveReference against both locations and writes the result back, so the
     * entries are changed in place and calling this twice resolves already resolved values again.
     */
    public void resolveEntries(File projectLocation, File eclipseProjectLocation) {
        for (DistributionEntry entry : entries) {
            String source = entry.getFile(false);
            entry.setFile(ProjectConfig.resolveReference(source, projectLocation, eclipseProjectLocation));
        }
    }

    /**
     * Thin aliases for the inherited registration; a listener hears from each setter in this
     * class, with the event named by the matching key constant.
     */
    public void addChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener(listener);
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        removePropertyChangeListener(listener);
    }

    public boolean getKeepModificationTimes() {
        return keepModificationTimes;
    }

    public void setKeepModificationTimes(boolean keepModificationTimes) {
        // Fires before assigning, so the event's old value is read straight from the field; the
        // same order is used by every setter below.
        firePropertyChange(KEEP_MODIFICATION_TIMES, this.keepModificationTimes, keepModificationTimes);
        this.keepModificationTimes = keepModificationTimes;
    }

    public ErrorAction getMissingFilesStrategy() {
        return missingFilesStrategy;
    }

    public void setMissingFilesStrategy(ErrorAction missingFilesStrategy) {
        firePropertyChange(MISSING_FILES_STRATEGY, this.missingFilesStrategy, missingFilesStrategy);
        this.missingFilesStrategy = missingFilesStrategy;
    }

    /**
     * Hands the stored raw text and the expand flag to the inherited resolvePath; the setter
     * stores whatever text it receives without resolving it.
     */
    public String getGlobalExcludeSuffixes(boolean expand) {
        return resolvePath(globalExcludeSuffixes, expand);
    }

    public void setGlobalExcludeSuffixes(String globalExcludeSuffixes) {
        firePropertyChange(GLOBAL_EXCLUDE_SUFFIXES, this.globalExcludeSuffixes, globalExcludeSuffixes);
        this.globalExcludeSuffixes = globalExcludeSuffixes;
    }

    public OverwriteMode getDefaultOverwriteMode() {
        return defaultOverwriteMode;
    }

    public void setDefaultOverwriteMode(OverwriteMode defaultOverwriteMode) {
        firePropertyChange(DEFAULT_OVERWRITE_MODE, this.defaultOverwriteMode, defaultOverwriteMode);
        this.defaultOverwriteMode = defaultOverwriteMode;
    }

    public UninstallMode getDefaultUninstallMode() {
        return defaultUninstallMode;
    }

    public void setDefaultUninstallMode(UninstallMode defaultUninstallMode) {
        firePropertyChange(DEFAULT_UNINSTALL_MODE, this.defaultUninstallMode, defaultUninstallMode);
        this.defaultUninstallMode = defaultUninstallMode;
    }

    public OverwriteMode getLauncherOverwriteMode() {
        return launcherOverwriteMode;
    }

    public void setLauncherOverwriteMode(OverwriteMode launcherOverwriteMode) {
        firePropertyChange(LAUNCHER_OVERWRITE_MODE, this.launcherOverwriteMode, launcherOverwriteMode);
        this.launcherOverwriteMode = launcherOverwriteMode;
    }

    public String getDefaultFileMode() {
        return defaultFileMode;
    }

    public void setDefaultFileMode(String defaultFileMode) {
        firePropertyChange(DEFAULT_FILE_MODE_KEY, this.defaultFileMode, defaultFileMode);
        this.defaultFileMode = defaultFileMode;
    }

    public String getDefaultDirMode() {
        return defaultDirMode;
    }

    public void setDefaultDirMode(String defaultDirMode) {
        firePropertyChange(DEFAULT_DIR_MODE_KEY, this.defaultDirMode, defaultDirMode);
        this.defaultDirMode = defaultDirMode;
    }

    public boolean getPreserveSymlinks() {
        return preserveSymlinks;
    }

    public void setPreserveSymlinks(boolean preserveSymlinks) {
        firePropertyChange(PRESERVE_SYMLINKS, this.preserveSymlinks, preserveSymlinks);
        this.preserveSymlinks = preserveSymlinks;
    }

    public boolean getPreserveMode() {
        return preserveMode;
    }

    public void setPreserveMode(boolean preserveMode) {
        firePropertyChange(PRESERVE_MODE, this.preserveMode, preserveMode);
        this.preserveMode = preserveMode;
    }

    /**
     * No setter exists here and the field is private, so within this class it changes only through
     * readXml.
     */
    public boolean isReproducible() {
        return reproducible;
    }

    /**
     * An empty name short-circuits to "", which keeps it apart from an unknown root: for example
     * "" gives "", while a name matching no root id gives null, and a match gives that root's
     * fileset.
     */
    public String findRootFileset(String variableName) {
        if (variableName.isEmpty()) {
            return "";
        }
        Root compilerVariableInfo = findRoot(variableName);
        return compilerVariableInfo == null ? null : compilerVariableInfo.getFileset();
    }

    public Fileset findFileSet(String fileSetId) {
        return findById(fileSetId, fileSets);
    }

    public Root findRoot(String rootId) {
        return findById(rootId, roots);
    }

    public MountPoint findMountPoint(String mountPointId) {
        return findById(mountPointId, mountPoints);
    }

    /**
     * Compares the id of each item with equals, so the first match in list order wins and a null
     * id argument matches nothing; the cast only restores T, since the items came from a List<T>.
     */
    @SuppressWarnings("unchecked")
    protected <T extends ConfigItem> T findById(String id, List<T> list) {
        for (ConfigItem item : list) {
            if (item.getId().equals(id)) {
                return (T) item;
            }
        }
        return null;
    }

    /**
     * Appends in order through addFileSet with no duplicate check; an id already present stays
     * first and keeps winning in findFileSet.
     */
    public void addFileSets(List<Fileset> fileSetList) {
        for (Fileset fileSet : fileSetList) {
            addFileSet(fileSet);
        }
    }

    public void addRoots(List<Root> importedCompilerVariables) {
        for (Root importedCompilerVariable : importedCompilerVariables) {
            addRoot(importedCompilerVariable);
        }
    }

    public void addFileSet(Fileset fileSet) {
        this.fileSets.add(fileSet);
    }

    public void addRoot(Root root) {
        this.roots.add(root);
    }

    /**
     * Empties the file sets, roots, mount points and entries; readXml relies on this to avoid
     * appending a second copy of loaded items.
     */
    public void clearAll() {
        fileSets.clear();
        roots.clear();
        mountPoints.clear();
        entries.clear();
    }

    public void addMountPoints(List<MountPoint> mountPointList) {
        for (MountPoint mountPoint : mountPointList) {
            addMountPoint(mountPoint);
        }
    }

    public void addMountPoint(MountPoint mountPoint) {
        mountPoints.add(mountPoint);
    }

    public void addEntries(List<DistributionEntry> entryList) {
        for (DistributionEntry entry : entryList) {
            addEntry(entry);
        }
    }

    public void addEntry(DistributionEntry entry) {
        entries.add(entry);
    }

    /**
     * These getters return the live lists, so callers that add or remove through them change this
     * section directly and no property event is fired.
     */
    public List<Fileset> getFileSets() {
        return fileSets;
    }

    public List<Root> getRoots() {
        return roots;
    }

    public List<MountPoint> getMountPoints() {
        return mountPoints;
    }

    /**
     * With true, each VariableEntry is replaced by one FileEntry per value of its resolved
     * variable and other entries are kept in place, all in a new list; with false, the stored
     * entries are returned unchanged.
     */
    public List<DistributionEntry> getEntries(boolean includeCompilerVariables) {
        if (includeCompilerVariables) {
            List<DistributionEntry> resultEntries = new ArrayList<>(entries.size());
            for (DistributionEntry entry : entries) {
                if (entry instanceof VariableEntry) {
                    VariableEntry selectedVariableEntry = (VariableEntry) entry;
                    String varName = selectedVariableEntry.getName(true);
                    // The first argument only describes the context to the resolver; a null result
                    // drops the variable entry from the result entirely, adding nothing in its
                    // place.
                    String compilerVariable = getConfig().getVariableResolver().resolve("a compiler variable entry in the distribution tree", varName);
                    if (compilerVariable != null) {
                        String separator = selectedVariableEntry.getSeparator(true);
                        // String.split treats the separator as a regular expression and discards
                        // trailing empty pieces: a value "a.jar;b.jar;" with separator ";" yields
                        // two FileEntries, "a.jar" then "b.jar".
                        for (String var : compilerVariable.split(separator)) {
                            // Each piece becomes a new FileEntry: the file is set first, then
                            // copyFrom takes the variable entry's other settings across.
                            FileEntry fileEntry = new FileEntry(getConfig());
                            fileEntry.setFile(var);
                            fileEntry.copyFrom(selectedVariableEntry);
                            resultEntries.add(fileEntry);
                        }
                    }
                } else {
                    resultEntries.add(entry);
                }
            }
            return resultEntries;
        } else {
            // The live list, not a copy, unlike the expanded branch, which builds a new list on
            // every call.
            return entries;
        }
    }

    // ==================== Components ====================

    public List<ComponentNode> getComponents() {
        return components;
    }

    /**
     * Flattens the tree in pre-order, each folder before its children: a top level of [F
     * containing a and b, then c] gives F, a, b, c.
     */
    public List<ComponentNode> getAllComponents() {
        List<ComponentNode> result = new ArrayList<>();
        collectComponents(components, result);
        return result;
    }

    private void collectComponents(List<ComponentNode> nodes, List<ComponentNode> result) {
        for (ComponentNode node : nodes) {
            result.add(node);
            if (node instanceof Folder) {
                collectComponents(((Folder) node).getChildren(), result);
            }
        }
    }

    public void setComponents(List<ComponentNode> components) {
        this.components = components;
    }

    /**
     * The IDs of all components that are downloadable, in tree order.
     */
    public List<String> getDownloadableComponentIds() {
        // Folders fail the pattern test and drop out, while their children were already flattened
        // in by getAllComponents; Stream.toList returns an unmodifiable list.
        return getAllComponents().stream().filter(node -> node instanceof Component2 component && component.getDownloadable()).map(ComponentNode::getId).toList();
    }

    public ComponentNode findComponent(String id) {
        return findComponentIn(id, components);
    }

    /**
     * Depth-first and pre-order: a node is tested before its children, so the first node in tree
     * order with an equal id is returned, or null when none matches.
     */
    private ComponentNode findComponentIn(String id, List<ComponentNode> nodes) {
        for (ComponentNode node : nodes) {
            if (node.getId().equals(id)) {
                return node;
            }
            if (node instanceof Folder) {
                ComponentNode found = findComponentIn(id, ((Folder) node).getChildren());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A component whose own id is listed as optional is never required; otherwise it is required
     * only if it can be reached from the top level without passing through a folder whose id is
     * listed as optional.
     */
    public boolean isComponentRequired(ComponentNode component, List<String> optionalComponentIds) {
        if (optionalComponentIds.contains(component.getId())) {
            return false;
        }
        return hasDependency(component, optionalComponentIds, components);
    }

    /**
     * Matches by identity (==), not id. Example: optional ids ["F"]; a component inside folder F
     * is not reached because F is skipped, so the result is false, while a top-level component
     * matches directly and gives true; a node absent from the tree also gives false.
     */
    private boolean hasDependency(ComponentNode required, List<String> optionalComponentIds, List<ComponentNode> nodes) {
        for (ComponentNode node : nodes) {
            if ((node == required) || ((node instanceof Folder)
                && !optionalComponentIds.contains(node.getId())
                && hasDependency(required, optionalComponentIds, ((Folder) node).getChildren()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null filter keeps every Component2; folders are only walked, never returned.
     */
    public List<Component2> getAllEntries() {
        return getFilteredComponents(null);
    }

    /**
     * Same walk as getAllEntries but keeps only the downloadable components, via INCLUDED_FILTER.
     */
    public List<Component2> getIncludedEntries() {
        return getFilteredComponents(INCLUDED_FILTER);
    }

    /**
     * Ids come in the same tree order as getIncludedEntries; the result is a list, so a repeated
     * id would appear twice.
     */
    public List<String> getIncludedEntryIds() {
        List<Component2> list = getIncludedEntries();
        List<String> set = new ArrayList<>(list.size());
        for (Component2 c : list) {
            set.add(c.getId());
        }
        return set;
    }

    public List<Component2> getFilteredComponents(EntryFilter ef) {
        List<Component2> result = new ArrayList<>();
        collectFilteredEntries(components, result, ef);
        return result;
    }

    /**
     * Node types other than Component2 and Folder are passed over without being added or descended
     * into.
     */
    private void collectFilteredEntries(List<ComponentNode> nodes, List<Component2> result, EntryFilter ef) {
        for (ComponentNode node : nodes) {
            if (node instanceof Component2) {
                Component2 c = (Component2) node;
                if (ef == null || ef.isIncluded(c)) {
                    result.add(c);
                }
            } else if (node instanceof Folder) {
                collectFilteredEntries(((Folder) node).getChildren(), result, ef);
            }
        }
    }

    @Override
    public void writeXml(Element parent) {
        Element xml = new Element(FILES_ELEMENT);
        writeBoolean(xml, KEEP_MODIFICATION_TIMES, keepModificationTimes, KEEP_MODIFICATION_TIMES_DEFAULT);
        writeEnum(xml, MISSING_FILES_STRATEGY, missingFilesStrategy, MISSING_FILES_STRATEGY_DEFAULT);
        writeString(xml, GLOBAL_EXCLUDE_SUFFIXES, globalExcludeSuffixes, GLOBAL_EXCLUDE_SUFFIXES_DEFAULT);
        writeEnum(xml, DEFAULT_OVERWRITE_MODE, defaultOverwriteMode, OVERWRITE_MODE_DEFAULT);
        writeEnum(xml, DEFAULT_UNINSTALL_MODE, defaultUninstallMode, UNINSTALL_MODE_DEFAULT);
        writeEnum(xml, LAUNCHER_OVERWRITE_MODE, launcherOverwriteMode, LAUNCHER_OVERWRITE_MODE_DEFAULT);
        writeString(xml, DEFAULT_FILE_MODE_KEY, defaultFileMode, DEFAULT_FILE_MODE);
        writeString(xml, DEFAULT_DIR_MODE_KEY, defaultDirMode, DEFAULT_DIR_MODE);
        writeBoolean(xml, PRESERVE_SYMLINKS, preserveSymlinks, PRESERVE_SYMLINKS_DEFAULT);
        writeBoolean(xml, PRESERVE_MODE, preserveMode, PRESERVE_MODE_DEFAULT);
        writeBoolean(xml, REPRODUCIBLE, reproducible, REPRODUCIBLE_DEFAULT);
        {
            Element fileSetsXml = new Element(FILESETS_ELEMENT);
            for (Fileset fileSet : fileSets) {
                fileSet.writeXml(fileSetsXml);
            }
            addChild(fileSetsXml, xml);
        }
        {
            Element rootsXml = new Element(ROOTS_ELEMENT);
            for (Root var : roots) {
                var.writeXml(rootsXml);
            }
            addChild(rootsXml, xml);
        }
        {
            Element mountPointsXml = new Element(MOUNT_POINTS_ELEMENT);
            for (MountPoint mountPoint : mountPoints) {
                mountPoint.writeXml(mountPointsXml);
            }
            addChild(mountPointsXml, xml);
        }
        {
            Element entiesXml = new Element(ENTRIES_ELEMENT);
            for (DistributionEntry entry : entries) {
                entry.writeXml(entiesXml);
            }
            addChild(entiesXml, xml);
        }
        {
            Element componentsXml = new Element(COMPONENTS_ELEMENT);
            // Folder nesting is written by ComponentNode.saveChildren rather than a per-item loop;
            // readComponents reads it back with the matching loadChildren.
            ComponentNode.saveChildren(componentsXml, components);
            addChild(componentsXml, xml);
        }
        addChild(xml, parent);
    }

    @Override
    public void readXml(Element root) {
        // Runs before the files element is looked up, so a document without one still leaves the
        // four flat lists empty, while the scalar fields keep their current values.
        clearAll();

        Element xml = root.getChild(FILES_ELEMENT);
        if (xml == null) {
            return;
        }

        // Each read gets the field's current value as fallback and the result is assigned
        // directly, so loading fires no property-change events.
        keepModificationTimes = readBoolean(xml, KEEP_MODIFICATION_TIMES, keepModificationTimes);
        missingFilesStrategy = readEnum(xml, MISSING_FILES_STRATEGY, missingFilesStrategy);
        globalExcludeSuffixes = readString(xml, GLOBAL_EXCLUDE_SUFFIXES, globalExcludeSuffixes);
        defaultOverwriteMode = readEnum(xml, DEFAULT_OVERWRITE_MODE, defaultOverwriteMode);
        defaultUninstallMode = readEnum(xml, DEFAULT_UNINSTALL_MODE, defaultUninstallMode);
        launcherOverwriteMode = readEnum(xml, LAUNCHER_OVERWRITE_MODE, launcherOverwriteMode);
        defaultFileMode = readString(xml, DEFAULT_FILE_MODE_KEY, defaultFileMode);
        defaultDirMode = readString(xml, DEFAULT_DIR_MODE_KEY, defaultDirMode);
        preserveSymlinks = readBoolean(xml, PRESERVE_SYMLINKS, preserveSymlinks);
        preserveMode = readBoolean(xml, PRESERVE_MODE, preserveMode);
        reproducible = readBoolean(xml, REPRODUCIBLE, reproducible);

        // Each reader below looks up its own group by name, so a missing group simply leaves that
        // list empty.
        readFileSets(xml);
        readRoots(xml);
        readMountPoints(xml);
        readEntries(xml);
        readComponents(xml);
    }

    private void readFileSets(Element xml) {
        Element fileSetsXml = xml.getChild(FILESETS_ELEMENT);
        if (fileSetsXml != null) {
            for (Element fileSetXml : fileSetsXml.getChildren()) {
                Fileset fileSet = new Fileset(getConfig());
                fileSet.readXml(fileSetXml);
                addFileSet(fileSet);
            }
        }
    }

    private void readRoots(Element xml) {
        Element rootsXml = xml.getChild(ROOTS_ELEMENT);
        if (rootsXml != null) {
            for (Element importedCompilerVariableXml : rootsXml.getChildren()) {
                Root root = new Root(getConfig());
                root.readXml(importedCompilerVariableXml);
                addRoot(root);
            }
        }
    }

    private void readMountPoints(Element xml) {
        Element mountPointsXml = xml.getChild(MOUNT_POINTS_ELEMENT);
        if (mountPointsXml != null) {
            for (Element mountPointXml : mountPointsXml.getChildren()) {
                MountPoint mountPoint = new MountPoint(getConfig());
                mountPoint.readXml(mountPointXml);
                addMountPoint(mountPoint);
            }
        }
    }

    private void readEntries(Element xml) {
        Element entriesXml = xml.getChild(ENTRIES_ELEMENT);
        if (entriesXml != null) {
            for (Element entryXml : entriesXml.getChildren()) {
                // The element name selects the entry class; a name createEntry does not know gives
                // null, and that element is skipped without error.
                DistributionEntry entry = createEntry(entryXml.getName());
                if (entry != null) {
                    entry.readXml(entryXml);
                    addEntry(entry);
                }
            }
        }
    }

    /**
     * Maps element names to entry classes: "fileEntry" to FileEntry, "dirEntry" to
     * DirectoryEntry2, "variableEntry" to VariableEntry; any other name, such as "linkEntry",
     * returns null.
     */
    private DistributionEntry createEntry(String type) {
        DistributionEntry entry;
        switch (type) {
            case "fileEntry":
                entry = new FileEntry(getConfig());
                break;
            case "dirEntry":
                entry = new DirectoryEntry2(getConfig());
                break;
            case "variableEntry":
                entry = new VariableEntry(getConfig());
                break;
            default:
                entry = null;
                break;
        }
        return entry;
    }

    private void readComponents(Element xml) {
        Element componentsXml = xml.getChild(COMPONENTS_ELEMENT);
        if (componentsXml != null) {
            ComponentNode.loadChildren(componentsXml, components, getConfig());
        }
    }

    /**
     * Writes an HTML page with three sections: the distribution tree as shown by the GUI step, a
     * table of the scalar file options, and the component tree with per-node properties. The
     * template's matches method filters which tree nodes appear.
     */
    public void writeReport(PrintWriter pw, ProjectContext projectContext, ReportOptions template) {
        TableWriter.writeHeader(pw, projectContext.getStepRegistry().getTitle(FilesStep.class));
        TableWriter.startContent(pw);
        TableWriter.startSection(pw, "Distribution Tree", null);

        com.install4j.gui.steps.common.tree.ConfigTreeModel model = projectContext
            .getStep(DistributionTreeStep.class).getTree().getTreeModel();
        // The same filter is queried after writeTree for excluded directories, so one instance
        // must serve both calls.
        DistributionTreeFilter nodeFilter = new DistributionTreeFilter(null, template::matches, this::getConfig);
        TableWriter.writeTree(pw, model, nodeFilter, false);
        // The table of exclusions is written only when the filter reports at least one directory.
        List<DirectoryEntry2> excludedFiles = nodeFilter.getExcludedDirectories();
        if (!excludedFiles.isEmpty()) {
            writeExcludedFiles(pw, excludedFiles);
        }

        TableWriter.endSection(pw);
        TableWriter.startSection(pw, "File Options", null);
        // Enum settings are printed through toString; the suffixes and the missing-files strategy
        // go through StringUtil.toDisplayText first.
        TableWriter.writeTable(pw,
            new String[][]{
                new String[]{"Global exclude suffixes", StringUtil.toDisplayText(globalExcludeSuffixes)},
                new String[]{"Modification times", keepModificationTimes
                    ? "Keep original file modification times" : "Use build timestamp"},
                new String[]{"Default overwrite mode", defaultOverwriteMode.toString()},
                new String[]{"Default uninstall mode", defaultUninstallMode.toString()},
                new String[]{"Launcher overwrite mode", launcherOverwriteMode.toString()},
                new String[]{"Default Unix file mode", defaultFileMode},
                new String[]{"Default Unix directory mode", defaultDirMode},
                new String[]{"Preserve Unix mode", String.valueOf(preserveMode)},
                new String[]{"Preserve symlinks", String.valueOf(preserveSymlinks)},
                new String[]{"Missing files at build time", StringUtil.toDisplayText(missingFilesStrategy.toString())}
            });

        TableWriter.endSection(pw);
        TableWriter.startSection(pw, "Installation Components", null);
        // An empty top-level list prints a placeholder instead of asking the components step for
        // its tree.
        if (components.isEmpty()) {
            pw.print("(no components defined)");
        } else {
            writeComponentTree(pw, projectContext, template);
        }
        TableWriter.endSection(pw);
        TableWriter.endContent(pw);
        TableWriter.writeFooter(pw);
    }

    /**
     * Writes one header row and one list row per directory, numbering the headers (1), (2) and so
     * on in list order.
     */
    private void writeExcludedFiles(PrintWriter pw, List<DirectoryEntry2> excludedFiles) {
        Iterator<DirectoryEntry2> iterator = excludedFiles.iterator();
        pw.print("<p>&nbsp;</p><table class=\"simple\">");
        int iteration = 0;
        while (iterator.hasNext()) {
            iteration++;
            DirectoryEntry2 de = iterator.next();

            pw.print("<tr><th class=\"simple\"><b>Excluded files and directories for <sup>(");
            pw.print(iteration);
            pw.print(")</sup>:</b></th></tr>");
            pw.print("<tr><td class=\"simple\">");
            writeFileList(pw, de.getExclusions().getEntries());
            pw.print("</td></tr>");
        }
        pw.print("</table>");
    }

    /**
     * Prints one list item per entry in order, using each item's display location; an empty list
     * yields an empty ul element.
     */
    private void writeFileList(PrintWriter pw, List<EntryItem> resolvedEntries) {
        pw.print("<ul>");
        for (EntryItem entryItem : resolvedEntries) {
            pw.print("<li>");
            pw.print(entryItem.getDisplayLocation());
            pw.print("</li>");
        }
        pw.print("</ul>");
    }

    /**
     * Renders the component tree, then a properties table built from a pre-order walk of the same
     * tree model, so properties appear in tree order.
     */
    private void writeComponentTree(PrintWriter pw, ProjectContext projectContext, ReportOptions template) {
        pw.println("<b>Component tree:</b><br/><br/>");

        com.install4j.gui.steps.common.tree.ConfigTreeModel model =
            projectContext.getStep(ComponentsStep.class).getTree().getTreeModel();
        ComponentTreeFilter nodeFilter = new ComponentTreeFilter(null, template::matches);
        TableWriter.writeTree(pw, model, nodeFilter, false);

        pw.println("<br/><br/><b>Component properties:</b><br/><br/>");

        pw.print("\n<table border=\"0\" cellspacing=\"3\">\n");
        // The pre-order walk starts with the root node itself; nodes that are neither folder nor
        // component nodes write nothing.
        Enumeration nodes = ((DefaultMutableTreeNode) model.getRoot()).preorderEnumeration();
        while (nodes.hasMoreElements()) {
            com.install4j.gui.steps.common.tree.ConfigTreeNode mn = (com.install4j.gui.steps.common.tree.ConfigTreeNode) nodes.nextElement();
            if (mn instanceof com.install4j.gui.steps.common.nodes.FolderTreeNode) {
                ((com.install4j.gui.steps.common.nodes.FolderTreeNode) mn).getFolder().writeHtml(pw);
            } else if (mn instanceof com.install4j.gui.steps.common.nodes.ComponentTreeNode) {
                ((com.install4j.gui.steps.common.nodes.ComponentTreeNode) mn).getComponent().writeHtml(pw, this);
            }
            // A spacer row follows each node except the last, so the table never ends with a blank
            // row.
            if (nodes.hasMoreElements()) {
                pw.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
            }
        }
        pw.print("\n</table>\n");
    }

    /**
     * Returns an HTML fragment: a fixed text when the inclusion covers everything, another when it
     * lists no entries, otherwise a ul of the entries' display locations.
     */
    public String describeFileSelection(Inclusion inclusion) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (inclusion.isAll()) {
            pw.print("(all files in the distribution tree)");
        } else {
            if (inclusion.getEntries().isEmpty()) {
                pw.print("(no files included)");
            } else {
                List<EntryItem> entryItems = inclusion.getEntries();
                writeFileList(pw, entryItems);
            }
        }
        return sw.toString();
    }

    /**
     * First file set whose name from getName(false) equals the argument; a null name matches
     * nothing.
     */
    public Fileset findFileSetByName(String name) {
        for (Fileset fs : fileSets) {
            if (fs.getName(false).equals(name)) {
                return fs;
            }
        }
        return null;
    }

    /**
     * Both the root's fileset and its location from getLocation(false) must equal the arguments;
     * the first root matching both is returned.
     */
    public Root findRootByPath(String path, String relativeTo) {
        for (Root root : roots) {
            if (root.getFileset().equals(relativeTo)
                && root.getLocation(false).equals(path)) {
                return root;
            }
        }
        return null;
    }

    /**
     * Maps a file set id from this configuration to one in another configuration by matching
     * names. Same configuration: id returned unchanged. Id unknown here: "". Known here but no
     * same-named set there: null. Otherwise the other set's id.
     */
    public String resolveFileSetId(String fileSetId, ProjectConfig otherConf) {
        if (otherConf == getConfig()) {
            return fileSetId;
        }
        Fileset fs = findFileSet(fileSetId);
        if (fs == null) {
            return "";
        }
        Fileset otherFileSet = otherConf.getFileSettings().findFileSetByName(fs.getName(false));
        return otherFileSet != null ? otherFileSet.getId() : null;
    }

    /**
     * An unknown or null id falls back to the fixed text "Default file set" rather than returning
     * null.
     */
    public String describeFileSet(String fileSetId) {
        Fileset fs = findFileSet(fileSetId);
        return fs == null ? "Default file set" : fs.getName(false);
    }

    /**
     * Single-method interface, so a method reference such as INCLUDED_FILTER fits it;
     * getFilteredComponents treats a null filter as accepting everything.
     */
    public static interface EntryFilter {
        public boolean isIncluded(Component2 compilerVariableInfo);
    }
}
