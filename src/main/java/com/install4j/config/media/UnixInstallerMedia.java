/*
 * Represents the Unix GUI installer media set that is read from and written to a unixInstaller XML
 * element and creates a UnixInstallerBuilder when it is compiled. It builds on InstallerMediaBase
 * and adds the require64BitVm flag, which is saved after the superclass content and restored with
 * its current value as the fallback. It also supplies a Pack200JreBundle as its JRE bundle
 * descriptor, and it reports the UNIX platform.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.unix.UnixInstallerBuilder;
import com.install4j.config.jre.JreBundle;
import com.install4j.config.jre.Pack200JreBundle;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.MediaPlatformType;

import org.jdom2.Element;

/**
 * The class for <code>unixInstaller</code> elements.
 */
@XsdComplexType
public class UnixInstallerMedia extends InstallerMediaBase implements Require64BitVmAware {
    @XsdElementName
    @XsdDoc("Unix GUI installer media set: produces a self-contained shell installer with a Swing GUI. → doc/concepts/mediaFiles.md (Unix installer)")
    public static final String UNIX_INSTALLER_ELEMENT = "unixInstaller";

    private static final String DISPLAY_NAME = "Unix Installer";

    /**
     * The flag starts at the interface default and is kept separately from the other media classes
     * that implement the same interface.
     */
    private boolean require64BitVm = DEFAULT_FLAG;

    public UnixInstallerMedia(ProjectFile projectFile) {
        // The element name passed here is the name that writeChildren and readChildren work with
        // through the superclass.
        super(projectFile, UNIX_INSTALLER_ELEMENT);
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder mediaBuilder) {
        // A new builder is created for each call and receives this media set and the caller's
        // MediaBuilder.
        return new UnixInstallerBuilder(this, mediaBuilder);
    }

    @Override
    public void initDefaults() {
        // Only the display name is set; other settings keep the defaults from their field
        // initialisers or the superclass.
        setName(DISPLAY_NAME);
    }

    @Override
    public MediaPlatformType getPlatformType() {
        return MediaPlatformType.UNIX;
    }

    @Override
    public JreBundle createDescriptor() {
        // Each call returns a new Pack200JreBundle built from the current config; it is not
        // cached.
        return new Pack200JreBundle(getConfig());
    }

    @Override
    public boolean isRequire64BitVm() {
        return require64BitVm;
    }

    @Override
    public void setRequire64BitVm(boolean require64BitVm) {
        // The event is fired with the previous value still in the field, and only then is the
        // field updated.
        firePropertyChange(Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, this.require64BitVm, require64BitVm);
        this.require64BitVm = require64BitVm;
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        // The superclass has already written its content, so this attribute is added last.
        writeBooleanAttribute(element, Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, require64BitVm, DEFAULT_FLAG);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // The current value is the fallback, so a missing attribute keeps the flag unchanged.
        require64BitVm = readBooleanAttribute(element, Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, require64BitVm);
    }
}
