/*
 * Models one distribution tree root as a location path and a fileset id, saved as attributes of a
 * "root" XML element. ConfigItem calls writeChildren and readChildren, and the two must handle the
 * same attributes with matching path readers and writers. Both fields start as empty strings,
 * which the writer treats as defaults.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.ConfigItem;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class Root extends ConfigItem {

    @XsdElementName
    @XsdDoc("Distribution tree root: a directory on disk whose contents are placed under the install destination. Multiple roots can be merged into a single tree. → doc/concepts/files.md (Distribution tree)")
    public static final String ELEMENT_NAME = "root";
    @XsdDoc("Path to the directory whose contents are added to the distribution tree.")
    public static final String LOCATION_ATTRIBUTE = "location";
    @XsdDoc("Id of the fileset this root contributes to. Empty means the default fileset.")
    public static final String FILESET_ATTRIBUTE = "fileset";

    private static final String DEFAULT_FILESET = "";
    private static final String DEFAULT_LOCATION = "";

    /**
     * Both fields begin at their defaults, and readChildren keeps these values for any attribute
     * the element lacks.
     */
    private String location = DEFAULT_LOCATION;
    private String fileset = DEFAULT_FILESET;

    public Root(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    public Root(ProjectFile projectFile, String id) {
        super(projectFile, ELEMENT_NAME, id);
    }

    public String getFileset() {
        return fileset;
    }

    /**
     * Unlike setLocation, this setter fires no property change.
     */
    public void setFileset(String fileset) {
        this.fileset = fileset;
    }

    /**
     * Passes the stored text to resolvePath, with expand choosing whether compiler variables in it
     * are expanded.
     */
    public String getLocation(boolean expand) {
        return resolvePath(location, expand);
    }

    public void setLocation(String location) {
        // The change is fired before assignment, so listeners receive the old value from
        // this.location; swapping the two lines would report the new value as both old and new.
        firePropertyChange(LOCATION_ATTRIBUTE, this.location, location);
        this.location = location;
    }

    @Override
    protected boolean shouldWriteName() {
        // Returning false tells ConfigItem not to write a name for this element.
        return false;
    }

    @Override
    protected void writeChildren(Element e) {
        super.writeChildren(e);
        // fileset is written with the path writer, like location, and readChildren reads it back
        // with readPathAttribute to match.
        writePathAttribute(e, FILESET_ATTRIBUTE, fileset, DEFAULT_FILESET);
        writePathAttribute(e, LOCATION_ATTRIBUTE, location, DEFAULT_LOCATION);
    }

    @Override
    protected void readChildren(Element e) {
        super.readChildren(e);
        // The current field is the fallback, so a missing fileset attribute leaves the empty
        // default, meaning the default fileset.
        fileset = readPathAttribute(e, FILESET_ATTRIBUTE, fileset);
        location = readPathAttribute(e, LOCATION_ATTRIBUTE, location);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Root) {
            Root otherRoot = (Root) o;
            // Compares the other root's unexpanded location with this raw location, plus the
            // fileset. The id plays no part in equality.
            return otherRoot.getLocation(false).equals(location) && otherRoot.getFileset().equals(fileset);
        } else {
            return false;
        }
    }
}
