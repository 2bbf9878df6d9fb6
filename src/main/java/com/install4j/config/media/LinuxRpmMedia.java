/*
 * Represents an RPM package media set as a configuration object that is read from and written to a
 * linuxRPM XML element, and that creates an RpmInstallerBuilder when it is compiled. It adds two
 * string attributes, os and arch, to the package-manager settings it inherits from PackageMedia.
 * Each setter fires a property change before it stores the new value. writeChildren and
 * readChildren call the superclass first, so the inherited attributes and script children are
 * handled before the RPM-specific attributes.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.unix.RpmInstallerBuilder;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * The class for <code>linuxRPM</code> elements.
 */
@XsdComplexType
public class LinuxRpmMedia extends PackageMedia {
    @XsdElementName
    @XsdDoc("Linux RPM media set: produces an .rpm installable via rpm/dnf/yum. → doc/concepts/mediaFiles.md (RPM package)")
    public static final String LINUX_RPM_ELEMENT = "linuxRPM";

    private static final String DISPLAY_NAME = "Linux RPM";

    @XsdDoc("Operating-system tag written into the RPM header (typically 'linux').")
    public static final String OS_KEY = "os";

    @XsdDoc("Target architecture written into the RPM header ('x86_64', 'aarch64', 'noarch').")
    public static final String ARCH_KEY = "arch";

    private static final String DEFAULT_OS = "linux";
    /**
     * Both defaults are passed to writeStringAttribute in writeChildren and also initialise the
     * fields, so a fresh instance and a freshly read element without these attributes hold the
     * same values.
     */
    private static final String DEFAULT_ARCH = "i386";

    private String os = DEFAULT_OS;
    private String arch = DEFAULT_ARCH;

    public LinuxRpmMedia(ProjectFile projectFile) {
        super(projectFile, LINUX_RPM_ELEMENT);
    }

    @Override
    public void initDefaults() {
        setName(DISPLAY_NAME);
    }

    /**
     * The stored text goes through resolvePath together with the caller's flag, while
     * writeChildren persists the raw field, so the unresolved form is what ends up in the XML.
     */
    public String getOs(boolean resolved) {
        return resolvePath(os, resolved);
    }

    public void setOs(String os) {
        // The old value is read from the field before it is overwritten; if the two lines were
        // swapped, the event would report the new value as both old and new.
        firePropertyChange(OS_KEY, this.os, os);
        this.os = os;
    }

    public String getArch(boolean resolved) {
        return resolvePath(arch, resolved);
    }

    public void setArch(String arch) {
        firePropertyChange(ARCH_KEY, this.arch, arch);
        this.arch = arch;
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder mediaBuilder) {
        // Each call creates a new builder bound to this media set and the given MediaBuilder.
        return new RpmInstallerBuilder(this, mediaBuilder);
    }

    @Override
    protected void writeChildren(Element element) {
        // The superclass writes its attributes and the four script child elements before os and
        // arch are added.
        super.writeChildren(element);
        writeStringAttribute(element, OS_KEY, os, DEFAULT_OS);
        writeStringAttribute(element, ARCH_KEY, arch, DEFAULT_ARCH);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // The current field value is the fallback, so a missing attribute leaves os at whatever it
        // held before the read.
        os = readStringAttribute(element, OS_KEY, os);
        arch = readStringAttribute(element, ARCH_KEY, arch);
    }

}
