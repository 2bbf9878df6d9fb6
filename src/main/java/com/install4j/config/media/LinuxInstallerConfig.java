/*
 * Holds the settings of a Debian package media set: a compression flag and the control-file fields
 * description, maintainer email, section and architecture. Each setter fires a property change
 * with the old and new values and then stores the raw text. The getters that take an expanded flag
 * pass that text through resolvePath. writeChildren and readChildren first let PackageMedia handle
 * its own state and then handle these six values in the same order. createCompiler passes this
 * object to DebCompiler.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.unix.DebCompiler;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * Debian package media set. It adds control-file fields and a compression choice on top of
 * PackageMedia and is compiled by DebCompiler.
 */
@XsdComplexType
public class LinuxInstallerConfig extends PackageMedia {
    /**
     * The constructor passes this value to the base class as the name argument.
     */
    @XsdElementName
    @XsdDoc("Debian package media set: produces a .deb installable via dpkg/apt. → doc/concepts/mediaFiles.md (Debian package)")
    public static final String ELEMENT_NAME = "linuxDeb";

    /**
     * Used only by initDefaults, which sets it as the name.
     */
    private static final String DEFAULT_ARCHIVE_NAME = "Linux Deb Archive";

    @XsdDoc("When true, the data archive inside the .deb is bzip2-compressed; otherwise gzip is used.")
    public static final String BZIP_KEY = "bzip";

    @XsdDoc("Long description written into the .deb control file. Plain text.")
    public static final String DESCRIPTION_KEY = "description";

    @XsdDoc("Maintainer email written into the .deb control file (typically 'Name <email@example.com>').")
    public static final String MAINTAINER_EMAIL_KEY = "maintainerEmail";

    @XsdDoc("Debian archive section written into the .deb control file ('misc', 'utils', 'java' ...).")
    public static final String SECTION_KEY = "section";

    @XsdDoc("When true, the configured architecture is written to the .deb control file. When false, 'all' is used.")
    public static final String ARCHITECTURE_SET_KEY = "architectureSet";

    @XsdDoc("Debian architecture string ('amd64', 'arm64', 'i386'). Used when architectureSet=true.")
    public static final String ARCHITECTURE_KEY = "architecture";

    private static final boolean DEFAULT_BZIP = false;
    private boolean bzip = DEFAULT_BZIP;

    private static final String DEFAULT_DESCRIPTION = "";
    private String description = DEFAULT_DESCRIPTION;

    private static final String DEFAULT_MAINTAINER_EMAIL = "";
    private String maintainerEmail = DEFAULT_MAINTAINER_EMAIL;

    private static final String DEFAULT_SECTION = "misc";
    private String section = DEFAULT_SECTION;

    private static final boolean DEFAULT_ARCHITECTURE_SET = false;
    private boolean architectureSet = DEFAULT_ARCHITECTURE_SET;

    private static final String DEFAULT_ARCHITECTURE = "";
    /**
     * Kept and written independently of architectureSet; clearing the flag does not clear this
     * value.
     */
    private String architecture = DEFAULT_ARCHITECTURE;

    /**
     * The six field initialisers below super run only after the base constructor returns.
     * Overridable methods that the base constructor calls must therefore not rely on bzip, section
     * or the other fields here.
     */
    public LinuxInstallerConfig(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    /**
     * Sets only the name; every other field keeps its field initialiser.
     */
    @Override
    public void initDefaults() {
        // The constructor does not call this, so the name stays ELEMENT_NAME until a caller
        // invokes initDefaults.
        setName(DEFAULT_ARCHIVE_NAME);
    }

    public boolean isBzip() {
        return bzip;
    }

    /**
     * With expanded false, resolvePath receives the stored text; setMaintainerEmail stores
     * whatever it is given, without any check.
     */
    public String getMaintainerEmail(boolean expanded) {
        return resolvePath(maintainerEmail, expanded);
    }

    public String getDescription(boolean expanded) {
        return resolvePath(description, expanded);
    }

    public String getSection(boolean expanded) {
        return resolvePath(section, expanded);
    }

    public void setSection(String section) {
        // The event must fire before the assignment, so that this.section still holds the old
        // value; swapping the two lines would report the new value as both old and new.
        firePropertyChange(SECTION_KEY, this.section, section);
        this.section = section;
    }

    public void setBzip(boolean bzip) {
        firePropertyChange(BZIP_KEY, this.bzip, bzip);
        this.bzip = bzip;
    }

    public void setDescription(String description) {
        firePropertyChange(DESCRIPTION_KEY, this.description, description);
        this.description = description;
    }

    public void setMaintainerEmail(String maintainerEmail) {
        firePropertyChange(MAINTAINER_EMAIL_KEY, this.maintainerEmail, maintainerEmail);
        this.maintainerEmail = maintainerEmail;
    }

    public boolean isArchitectureSet() {
        return architectureSet;
    }

    public void setArchitectureSet(boolean architectureSet) {
        firePropertyChange(ARCHITECTURE_SET_KEY, this.architectureSet, architectureSet);
        this.architectureSet = architectureSet;
    }

    /**
     * Returns the stored value whatever architectureSet holds, so a caller that writes the control
     * file has to check isArchitectureSet itself.
     */
    public String getArchitecture(boolean expanded) {
        return resolvePath(architecture, expanded);
    }

    public void setArchitecture(String architecture) {
        firePropertyChange(ARCHITECTURE_KEY, this.architecture, architecture);
        this.architecture = architecture;
    }

    /**
     * Each call creates a new DebCompiler bound to this configuration and the given builder.
     */
    @Override
    public MediaSetCompiler createCompiler(MediaBuilder mediaBuilder) {
        return new DebCompiler(this, mediaBuilder);
    }

    /**
     * Each value is written against the same DEFAULT_ constant that initialises its field, so the
     * writer and the initial state agree. readOptions reads in the same order.
     */
    @Override
    protected void writeChildren(Element root) {
        // Base options are written before the Debian fields, matching the order in which
        // readChildren restores them.
        super.writeChildren(root);
        writeAttribute(root, BZIP_KEY, bzip, DEFAULT_BZIP);
        writeAttribute(root, DESCRIPTION_KEY, description, DEFAULT_DESCRIPTION);
        writeAttribute(root, MAINTAINER_EMAIL_KEY, maintainerEmail, DEFAULT_MAINTAINER_EMAIL);
        writeAttribute(root, SECTION_KEY, section, DEFAULT_SECTION);
        writeAttribute(root, ARCHITECTURE_SET_KEY, architectureSet, DEFAULT_ARCHITECTURE_SET);
        writeAttribute(root, ARCHITECTURE_KEY, architecture, DEFAULT_ARCHITECTURE);
    }

    /**
     * Current values are the fallbacks, so keys absent from the element keep their defaults. Base
     * options are read first.
     */
    @Override
    protected void readChildren(Element element) {
        // The base state, including the id lists and nested settings, is restored before the
        // Debian fields, mirroring writeChildren.
        super.readChildren(element);
        bzip = readBoolean(element, BZIP_KEY, bzip);
        description = readString(element, DESCRIPTION_KEY, description);
        maintainerEmail = readString(element, MAINTAINER_EMAIL_KEY, maintainerEmail);
        section = readString(element, SECTION_KEY, section);
        architectureSet = readBoolean(element, ARCHITECTURE_SET_KEY, architectureSet);
        // Read independently of architectureSet, so a stored architecture survives a load in which
        // the flag is false.
        architecture = readString(element, ARCHITECTURE_KEY, architecture);
    }
}
