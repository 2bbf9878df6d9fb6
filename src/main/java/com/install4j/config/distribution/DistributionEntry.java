/*
 * Base class for distribution-tree entries. It holds a mount point, a source path, a shared flag,
 * and overwrite, uninstall and file-permission modes, each mode paired with an override flag. The
 * effective getters return the entry's own mode only when its override flag is set, and otherwise
 * take the default from the project's file settings. writeTo builds a new element named by the
 * subclass, writes the base attributes, calls writeExtraAttributes and then attaches the element.
 * readFrom reads attributes straight from the element it is given and then calls
 * readExtraAttributes. Subclasses extend both directions through these two hooks.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.welneria.xsdgen.api.XsdPolymorphicBase;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;
import org.jetbrains.annotations.Nullable;

@XsdComplexType
@XsdPolymorphicBase
public class DistributionEntry extends ConfigSection implements FileTreeNode.NodeInfo, Cloneable {
    @XsdDoc("Id of the <mountPoint> that anchors this entry's destination at install time.")
    public static final String MOUNT_POINT_ATTR = "mountPoint";
    @XsdDoc("Source file path on the build host. May contain compiler variables.")
    public static final String FILE_ATTR = "file";
    @XsdDoc("When true, the file is marked as shared with other applications and is not removed by the uninstaller as long as another application owns it.")
    public static final String SHARED_ATTR = "shared";
    @XsdDoc("Behavior when the destination file already exists. Effective only when overrideOverwriteMode=true.")
    public static final String OVERWRITE_MODE_ATTR = "overwriteMode";
    @XsdDoc("When true, this entry's overwriteMode is used; otherwise the project's <files> default applies.")
    public static final String OVERRIDE_OVERWRITE_MODE_ATTR = "overrideOverwriteMode";
    @XsdDoc("Whether the uninstaller removes this file. Effective only when overrideUninstallMode=true.")
    public static final String UNINSTALL_MODE_ATTR = "uninstallMode";
    @XsdDoc("When true, this entry's uninstallMode is used; otherwise the project's <files> default applies.")
    public static final String OVERRIDE_UNINSTALL_MODE_ATTR = "overrideUninstallMode";
    @XsdDoc("Octal Unix permission mode (e.g. '755') applied when overrideFileMode=true.")
    public static final String FILE_MODE_ATTR = "fileMode";
    @XsdDoc("When true, fileMode replaces the file's original permissions; otherwise original mode (or the project default) is preserved.")
    public static final String OVERRIDE_FILE_MODE_ATTR = "overrideFileMode";

    public static final String DEFAULT_MOUNT_POINT = "";
    private static final String DEFAULT_FILE = "";
    private static final boolean DEFAULT_SHARED = false;
    private static final OverwriteMode DEFAULT_OVERWRITE_MODE = OverwriteMode.ALWAYS_ASK_EXCEPT_FOR_UPDATE;
    private static final boolean DEFAULT_OVERRIDE_OVERWRITE_MODE = false;
    private static final UninstallMode DEFAULT_UNINSTALL_MODE = UninstallMode.IF_CREATED;
    private static final boolean DEFAULT_OVERRIDE_FILE_MODE = false;
    private static final String DEFAULT_FILE_MODE = "644";
    private static final boolean DEFAULT_OVERRIDE_UNINSTALL_MODE = false;

    /**
     * Set once by the constructor and used as the tag name of every element that writeTo creates.
     * Each subclass passes its own element constant.
     */
    private String elementName;

    private String mountPoint = DEFAULT_MOUNT_POINT;
    private String filePath = DEFAULT_FILE;
    private boolean shared = DEFAULT_SHARED;
    private OverwriteMode overwriteMode = DEFAULT_OVERWRITE_MODE;
    private boolean overrideOverwriteMode = DEFAULT_OVERRIDE_OVERWRITE_MODE;
    private UninstallMode uninstallMode = DEFAULT_UNINSTALL_MODE;
    private boolean overrideUninstallMode = DEFAULT_OVERRIDE_UNINSTALL_MODE;
    private String fileMode = DEFAULT_FILE_MODE;
    private boolean overrideFileMode = DEFAULT_OVERRIDE_FILE_MODE;

    public DistributionEntry(ProjectFile project, String elementName) {
        super(project);
        this.elementName = elementName;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        firePropertyChange(MOUNT_POINT_ATTR, this.mountPoint, mountPoint);
        this.mountPoint = mountPoint;
    }

    /**
     * The stored path is kept as written, and resolvePath applies the variables flag each time the
     * path is read.
     */
    public String getFile(boolean variables) {
        return resolvePath(filePath, variables);
    }

    public void setFile(String filePath) {
        firePropertyChange(FILE_ATTR, this.filePath, filePath);
        this.filePath = filePath;
    }

    public OverwriteMode getOverwriteMode() {
        return overwriteMode;
    }

    /**
     * With overrideOverwriteMode false, the project default is returned even when overwriteMode
     * was set explicitly. Setting overwriteMode alone has no effect on the effective value.
     */
    public OverwriteMode getEffectiveOverwriteMode() {
        return overrideOverwriteMode ? overwriteMode : getProject().getDefaultOverwriteMode();
    }

    public void setOverwriteMode(OverwriteMode overwriteMode) {
        firePropertyChange(OVERWRITE_MODE_ATTR, this.overwriteMode, overwriteMode);
        this.overwriteMode = overwriteMode;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        firePropertyChange(SHARED_ATTR, this.shared, shared);
        this.shared = shared;
    }

    public String getFileMode() {
        return fileMode;
    }

    /**
     * Same fallback chain as the directory mode: the override value first, then the node's link
     * target, then the project's default file mode.
     */
    public String getEffectiveFileMode(@Nullable FileTreeNode linkTreeNode) {
        if (overrideFileMode) {
            return fileMode;
        }
        String linkTarget = linkTreeNode != null ? linkTreeNode.getLinkTarget() : null;
        return linkTarget != null ? linkTarget : getProject().getDefaultFileMode();
    }

    public void setFileMode(String fileMode) {
        firePropertyChange(FILE_MODE_ATTR, this.fileMode, fileMode);
        this.fileMode = fileMode;
    }

    public UninstallMode getUninstallMode() {
        return uninstallMode;
    }

    /**
     * With overrideUninstallMode false, the project's default uninstall mode is returned and
     * uninstallMode is ignored.
     */
    public UninstallMode getEffectiveUninstallMode() {
        return overrideUninstallMode ? uninstallMode : getProject().getDefaultUninstallMode();
    }

    public void setUninstallMode(UninstallMode uninstallMode) {
        firePropertyChange(UNINSTALL_MODE_ATTR, this.uninstallMode, uninstallMode);
        this.uninstallMode = uninstallMode;
    }

    public boolean isOverrideFileMode() {
        return overrideFileMode;
    }

    public void setOverrideFileMode(boolean overrideFileMode) {
        firePropertyChange(OVERRIDE_FILE_MODE_ATTR, this.overrideFileMode, overrideFileMode);
        this.overrideFileMode = overrideFileMode;
    }

    public boolean isOverrideOverwriteMode() {
        return overrideOverwriteMode;
    }

    public void setOverrideOverwriteMode(boolean overrideOverwriteMode) {
        firePropertyChange(OVERRIDE_OVERWRITE_MODE_ATTR, this.overrideOverwriteMode, overrideOverwriteMode);
        this.overrideOverwriteMode = overrideOverwriteMode;
    }

    public boolean isOverrideUninstallMode() {
        return overrideUninstallMode;
    }

    public void setOverrideUninstallMode(boolean overrideUninstallMode) {
        firePropertyChange(OVERRIDE_UNINSTALL_MODE_ATTR, this.overrideUninstallMode, overrideUninstallMode);
        this.overrideUninstallMode = overrideUninstallMode;
    }

    @Override
    public void writeTo(Element element) {
        // A new element is made on every call, so writing twice into one parent gives two entry
        // elements.
        Element entryElement = new Element(elementName);
        writeString(entryElement, MOUNT_POINT_ATTR, mountPoint, DEFAULT_MOUNT_POINT);
        writePath(entryElement, FILE_ATTR, filePath, DEFAULT_FILE);
        writeEnum(entryElement, OVERWRITE_MODE_ATTR, overwriteMode, DEFAULT_OVERWRITE_MODE);
        writeBoolean(entryElement, SHARED_ATTR, shared, DEFAULT_SHARED);
        writeString(entryElement, FILE_MODE_ATTR, fileMode, DEFAULT_FILE_MODE);
        writeEnum(entryElement, UNINSTALL_MODE_ATTR, uninstallMode, DEFAULT_UNINSTALL_MODE);
        writeBoolean(entryElement, OVERRIDE_FILE_MODE_ATTR, overrideFileMode, DEFAULT_OVERRIDE_FILE_MODE);
        writeBoolean(entryElement, OVERRIDE_OVERWRITE_MODE_ATTR, overrideOverwriteMode, DEFAULT_OVERRIDE_OVERWRITE_MODE);
        writeBoolean(entryElement, OVERRIDE_UNINSTALL_MODE_ATTR, overrideUninstallMode, DEFAULT_OVERRIDE_UNINSTALL_MODE);
        // The subclass hook runs after every base attribute is set. appendElement runs only after
        // that, so the element is complete before it is attached.
        writeExtraAttributes(entryElement);
        appendElement(entryElement, element);
    }

    /**
     * The entry's element goes in through attachElement, which keeps the bare element of a fresh
     * entry.
     */
    @Override
    protected void appendElement(Element child, Element parent) {
        attachElement(child, parent);
    }

    /**
     * Returns true, which matches writeTo: each entry builds its own element instead of writing
     * into the parent element.
     */
    @Override
    protected boolean createsOwnElement() {
        return true;
    }

    @Override
    public void readFrom(Element element) {
        // Unlike EntryGroup.readFrom, this reads attributes from the given element itself, not
        // from a child. Each read passes the current value as its fallback, so a missing attribute
        // leaves the field unchanged.
        mountPoint = readString(element, MOUNT_POINT_ATTR, mountPoint);
        filePath = readPath(element, FILE_ATTR, filePath);
        overwriteMode = (OverwriteMode)readEnum(element, OVERWRITE_MODE_ATTR, overwriteMode);
        shared = readBoolean(element, SHARED_ATTR, shared);
        fileMode = readString(element, FILE_MODE_ATTR, fileMode);
        uninstallMode = (UninstallMode)readEnum(element, UNINSTALL_MODE_ATTR, uninstallMode);
        overrideFileMode = readBoolean(element, OVERRIDE_FILE_MODE_ATTR, overrideFileMode);
        overrideOverwriteMode = readBoolean(element, OVERRIDE_OVERWRITE_MODE_ATTR, overrideOverwriteMode);
        overrideUninstallMode = readBoolean(element, OVERRIDE_UNINSTALL_MODE_ATTR, overrideUninstallMode);
        readExtraAttributes(element);
    }

    @Override
    public Object clone() {
        // On CloneNotSupportedException this returns null, so a caller that casts the result has
        // to handle null. DirectoryEntry2 relies on this copy and then replaces its exclusion
        // list.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    // hook for subclasses to write additional attributes
    @XsdFillsElement
    protected void writeExtraAttributes(Element element) {
    }

    // hook for subclasses to read additional attributes
    protected void readExtraAttributes(Element element) {
    }

    /**
     * Casts getConfig to ProjectConfig, so an entry whose config is any other type throws
     * ClassCastException here. Every effective getter takes its project default from this object.
     */
    protected FileSettings getProject() {
        return ((ProjectConfig)getConfig()).getFileSettings();
    }

    /**
     * Copies the install-behaviour fields but not filePath or elementName, so the target keeps its
     * own source and tag. Fields are assigned directly, so no property change events fire.
     */
    public void copyFrom(DistributionEntry other) {
        mountPoint = other.mountPoint;
        overwriteMode = other.overwriteMode;
        shared = other.shared;
        fileMode = other.fileMode;
        uninstallMode = other.uninstallMode;
        overrideFileMode = other.overrideFileMode;
        overrideOverwriteMode = other.overrideOverwriteMode;
        overrideUninstallMode = other.overrideUninstallMode;
    }
}
