/*
 * Represents a Unix archive media set that is read from and written to a unixArchive XML element
 * and creates a UnixArchiveBuilder when it is compiled. Besides what AbstractMediaSet handles, its
 * only setting is the require64BitVm flag from Require64BitVmAware. That flag is written as a
 * boolean attribute after the superclass content and read back with its current value as the
 * fallback. The platform is fixed to UNIX.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.unix.UnixArchiveBuilder;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.MediaPlatformType;

import org.jdom2.Element;

/**
 * The class for <code>unixArchive</code> elements.
 */
@XsdComplexType
public class UnixArchiveMedia extends AbstractMediaSet implements Require64BitVmAware {
    @XsdElementName
    @XsdDoc("Unix archive media set: produces a .tar.gz with a pre-extracted distribution. No installer wrapper. → doc/concepts/mediaFiles.md (Archive)")
    public static final String UNIX_ARCHIVE_ELEMENT = "unixArchive";

    private static final String DISPLAY_NAME = "Unix Archive";

    /**
     * This media set keeps its own copy of the flag; it does not inherit it from PackageMedia.
     */
    private boolean require64BitVm = DEFAULT_FLAG;

    public UnixArchiveMedia(ProjectFile projectFile) {
        super(projectFile, UNIX_ARCHIVE_ELEMENT);
    }

    @Override
    public void initDefaults() {
        // Only the name is set; the require64BitVm flag keeps its field initialiser.
        setName(DISPLAY_NAME);
    }

    @Override
    public MediaPlatformType getPlatformType() {
        return MediaPlatformType.UNIX;
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder mediaBuilder) {
        // Each call creates a new builder for this media set.
        return new UnixArchiveBuilder(this, mediaBuilder);
    }

    @Override
    public boolean isRequire64BitVm() {
        return require64BitVm;
    }

    @Override
    public void setRequire64BitVm(boolean require64BitVm) {
        // The old value is captured before the assignment, so listeners receive the previous and
        // new values correctly.
        firePropertyChange(Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, this.require64BitVm, require64BitVm);
        this.require64BitVm = require64BitVm;
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        // DEFAULT_FLAG is passed along with the value, matching how the other Unix media sets
        // write this attribute.
        writeBooleanAttribute(element, Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, require64BitVm, DEFAULT_FLAG);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // If the attribute is missing, the flag stays at its current value, which is false on a
        // fresh instance.
        require64BitVm = readBooleanAttribute(element, Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, require64BitVm);
    }
}
