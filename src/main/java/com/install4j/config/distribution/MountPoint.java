/*
 * Represents a named anchor under a root. It stores a root id, a location path, and
 * directory-permission settings, all persisted as XML attributes. Reading and writing first chain
 * to ConfigItem's child handling, then process the four attributes in the same order; each one is
 * omitted on write when it equals its default. The effective directory mode comes from this item's
 * own mode when overrideMode is set, otherwise from the owning project's file settings. Equality
 * and hashing look only at location and root, not at the id or the mode fields.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.ConfigItem;
import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class MountPoint extends ConfigItem {

    @XsdElementName
    @XsdDoc("Named anchor point under a <root>. File entries reference a mount point by id, so the install destination can be remapped without editing every entry. → doc/concepts/files.md (Distribution tree)")
    public static final String ELEMENT_NAME = "mountPoint";
    @XsdDoc("Id of the <root> this mount point sits under.")
    public static final String ROOT_ATTRIBUTE = "root";
    @XsdDoc("Path under the root where files attached to this mount point are placed. May contain compiler variables.")
    public static final String LOCATION_ATTRIBUTE = "location";
    @XsdDoc("When true, mode replaces the original directory permissions for this mount point; otherwise the project default applies.")
    public static final String OVERRIDE_MODE_ATTRIBUTE = "overrideMode";
    @XsdDoc("Octal directory mode (e.g. '755') for this mount point. Effective only when overrideMode=true.")
    public static final String MODE_ATTRIBUTE = "mode";

    private static final String DEFAULT_ROOT = "";
    private static final String DEFAULT_LOCATION = "";
    private static final boolean DEFAULT_OVERRIDE_MODE = false;
    /**
     * getEffectiveMode returns this only while overrideMode is true; the string is stored as text
     * and is never parsed here.
     */
    private static final String DEFAULT_MODE = "755";

    private String root = DEFAULT_ROOT;
    private String location = DEFAULT_LOCATION;
    private boolean overrideMode = DEFAULT_OVERRIDE_MODE;
    private String mode = DEFAULT_MODE;

    public MountPoint(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    public MountPoint(ProjectFile projectFile, String id) {
        super(projectFile, ELEMENT_NAME, id);
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        firePropertyChange(ROOT_ATTRIBUTE, this.root, root);
        this.root = root;
    }

    /**
     * The expand flag goes to resolvePath along with the stored location, so the caller picks
     * between the stored form and the resolved form.
     */
    public String getLocation(boolean expand) {
        return resolvePath(location, expand);
    }

    public void setLocation(String location) {
        firePropertyChange(LOCATION_ATTRIBUTE, this.location, location);
        this.location = location;
    }

    public boolean isOverrideMode() {
        return overrideMode;
    }

    public void setOverrideMode(boolean overrideMode) {
        firePropertyChange(OVERRIDE_MODE_ATTRIBUTE, this.overrideMode, overrideMode);
        this.overrideMode = overrideMode;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        firePropertyChange(MODE_ATTRIBUTE, this.mode, mode);
        this.mode = mode;
    }

    public String getEffectiveMode() {
        // Example: with overrideMode false and a project default of "700", this returns "700" even
        // though mode still holds "755".
        return overrideMode ? mode : getProjectSettings().getDefaultDirMode();
    }
    
    /**
     * getConfig() is cast to ProjectConfig, so a mount point in any other kind of project throws
     * ClassCastException here.
     */
    private FileSettings getProjectSettings() {
        return ((ProjectConfig)getConfig()).getFileSettings();
    }

    @Override
    protected boolean shouldWriteName() {
        // Tells ConfigItem not to write a name for mount points; only the id and the attributes
        // below identify them in XML.
        return false;
    }

    @Override
    protected void writeChildren(Element e) {
        super.writeChildren(e);
        writeAttribute(e, ROOT_ATTRIBUTE, root, DEFAULT_ROOT);
        writePathAttribute(e, LOCATION_ATTRIBUTE, location, DEFAULT_LOCATION);
        writeAttribute(e, OVERRIDE_MODE_ATTRIBUTE, overrideMode, DEFAULT_OVERRIDE_MODE);
        writeAttribute(e, MODE_ATTRIBUTE, mode, DEFAULT_MODE);
    }

    @Override
    protected void readChildren(Element e) {
        super.readChildren(e);
        // Each read uses the field's current value as its fallback, so absent attributes keep
        // their previous values.
        root = readAttribute(e, ROOT_ATTRIBUTE, root);
        location = readPathAttribute(e, LOCATION_ATTRIBUTE, location);
        overrideMode = readBooleanAttribute(e, OVERRIDE_MODE_ATTRIBUTE, overrideMode);
        mode = readAttribute(e, MODE_ATTRIBUTE, mode);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MountPoint) {
            MountPoint otherMountPoint = (MountPoint) o;
            // Two mount points under the same root at the same location compare equal even when
            // their ids or modes differ. Both location and root must be non-null here, or this
            // throws NullPointerException.
            return otherMountPoint.location.equals(location) && otherMountPoint.root.equals(root);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so objects that compare equal always share a hash
        // code.
        return 31 * location.hashCode() + root.hashCode();
    }
}
