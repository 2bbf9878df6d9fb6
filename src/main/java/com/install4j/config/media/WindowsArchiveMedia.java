/*
 * Represents a Windows archive media set that is read from and written to a windowsArchive XML
 * element and creates a ZipCompiler when it is compiled. Its only setting beyond AbstractMediaSet
 * is the target architecture from ArchitectureAware, which defaults to X86_64. It reports the
 * WINDOWS platform and is not Unix-like. Reads take the architecture attribute first, then the
 * legacy jreBitType attribute, and otherwise keep the current value.
 */
package com.install4j.config.media;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.windows.ZipCompiler;
import com.install4j.dsl.annotations.ExecutableArchitecture;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.MediaPlatformType;

import org.jdom2.Element;

/**
 * The class for <code>windowsArchive</code> elements.
 */
@XsdComplexType
public class WindowsArchiveMedia extends AbstractMediaSet implements ArchitectureAware {
    @XsdElementName
    @XsdDoc("Windows archive media set: produces a .zip with a pre-extracted distribution. No installer wrapper. → doc/concepts/mediaFiles.md (Archive)")
    public static final String WINDOWS_ARCHIVE_ELEMENT = "windowsArchive";

    private static final String DISPLAY_NAME = "Windows Archive";

    /**
     * New instances, and elements that have neither architecture attribute, end up with X86_64.
     */
    private ExecutableArchitecture architecture = ExecutableArchitecture.X86_64;

    public WindowsArchiveMedia(ProjectFile projectFile) {
        super(projectFile, WINDOWS_ARCHIVE_ELEMENT);
    }

    @Override
    public void initDefaults() {
        setName(DISPLAY_NAME);
    }

    @Override
    public MediaPlatformType getPlatformType() {
        return MediaPlatformType.WINDOWS;
    }

    @Override
    public boolean isUnixLike() {
        // This overrides the superclass result, so Windows archives are always treated as not
        // Unix-like.
        return false;
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder mediaBuilder) {
        // Each call creates a new ZipCompiler for this media set.
        return new ZipCompiler(this, mediaBuilder);
    }

    @Override
    public ExecutableArchitecture getArchitecture() {
        return architecture;
    }

    @Override
    public void setArchitecture(ExecutableArchitecture architecture) {
        // The old value is read before the assignment, so the change event carries both values.
        firePropertyChange(ARCHITECTURE_KEY, this.architecture, architecture);
        this.architecture = architecture;
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        // The architecture is cast to XMLEnum and written through its XML token; unlike the
        // boolean and string writes elsewhere, no default value is passed here.
        writeEnumValue(element, ARCHITECTURE_KEY, (XMLEnum) architecture);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // readArchitecture tries architecture first and then jreBitType. If neither attribute is
        // present, for example on an element with no attributes, the current field value is
        // returned.
        architecture = readArchitecture(element);
    }



}
