/*
 * Holds the settings of a Windows installer media set: integrity verification, optional MSI output
 * with its scope and product ID options, multiple installations beside an existing one, and the
 * target architecture. Each property starts from a private default constant, and its setter fires
 * a property change before storing the new value. writeChildren appends these attributes after the
 * base class's output and passes each default along. readChildren reads them back in the same
 * order, using the current values as fallbacks. createCompiler and createDescriptor hand this
 * configured object to the build side.
 */
package com.install4j.config.media;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.windows.InstallerCompiler;
import com.install4j.config.jre.JreBundle;
import com.install4j.config.jre.Pack200JreBundle;
import com.install4j.dsl.annotations.ExecutableArchitecture;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.MediaPlatformType;
import com.install4j.runtime.installer.config.MsiScope;

import org.jdom2.Element;

/**
 * The class for <code>windows</code> elements.
 */
@XsdComplexType
public class WindowsInstallerMedia extends InstallerMediaBase implements ArchitectureAware {
    /**
     * The base constructor receives this name, so it is both the XML element name and the schema
     * element name.
     */
    @XsdElementName
    @XsdDoc("Windows installer media set: produces a self-extracting .exe (or .msi when msi=true). → doc/concepts/mediaFiles.md (Windows installer)")
    public static final String WINDOWS_ELEMENT = "windows";

    /**
     * Unlike PackageMedia's keys, these are private, so other classes reach the properties only
     * through the getters and setters.
     */
    @XsdDoc("When true, the installer verifies the embedded archive integrity at startup before extracting any files.")
    private static final String VERIFY_INTEGRITY_KEY = "verifyIntegrity";

    /**
     * Only this flag chooses between .exe and .msi output; the scope and product ID settings below
     * are kept whatever it holds.
     */
    @XsdDoc("When true, an .msi installer is generated instead of a self-extracting .exe.")
    private static final String MSI_KEY = "msi";

    @XsdDoc("Installation scope of the generated MSI (per-machine writes to HKLM for all users; per-user writes to HKCU).")
    private static final String MSI_SCOPE_KEY = "msiScope";

    /**
     * Pairs with MSI_CUSTOM_PRODUCT_ID_KEY: the custom GUID is documented as relevant only for the
     * custom type, and otherwise is only stored.
     */
    @XsdDoc("How the MSI ProductId is generated.")
    private static final String MSI_PRODUCT_ID_TYPE_KEY = "msiProductIdType";

    @XsdDoc("Fixed MSI ProductId GUID; used when msiProductIdType=\"custom\".")
    private static final String MSI_CUSTOM_PRODUCT_ID_KEY = "msiCustomProductId";

    @XsdDoc("When true, the installer may install the application again into another directory beside an existing installation.")
    private static final String ALLOW_MULTIPLE_INSTALLATIONS_KEY = "allowMultipleInstallations";

    /**
     * Integrity verification is on unless a file turns it off. MSI output starts off, with
     * per-machine scope and a new product ID per build once enabled.
     */
    private static final boolean DEFAULT_VERIFY_INTEGRITY = true;
    private static final boolean DEFAULT_MSI = false;
    private static final MsiScope DEFAULT_MSI_SCOPE = MsiScope.PER_MACHINE;
    private static final MsiProductIdType DEFAULT_MSI_PRODUCT_ID_TYPE = MsiProductIdType.BUILD;
    /**
     * The empty custom ID is only a starting value. Its key's documentation ties it to
     * msiProductIdType being CUSTOM.
     */
    private static final String DEFAULT_MSI_CUSTOM_PRODUCT_ID = "";
    private static final boolean DEFAULT_ALLOW_MULTIPLE_INSTALLATIONS = false;

    /**
     * The constructor does not apply this name; a new instance gets it only once initDefaults is
     * called.
     */
    private static final String DISPLAY_NAME = "Windows";

    private boolean verifyIntegrity = DEFAULT_VERIFY_INTEGRITY;
    private boolean msi = DEFAULT_MSI;
    private MsiScope msiScope = DEFAULT_MSI_SCOPE;
    private MsiProductIdType msiProductIdType = DEFAULT_MSI_PRODUCT_ID_TYPE;
    private String msiCustomProductId = DEFAULT_MSI_CUSTOM_PRODUCT_ID;
    private boolean allowMultipleInstallations = DEFAULT_ALLOW_MULTIPLE_INSTALLATIONS;
    /**
     * Same X86_64 default as WindowsArchiveMedia. It is also the last fallback in
     * readArchitecture.
     */
    private ExecutableArchitecture architecture = ExecutableArchitecture.X86_64;

    public WindowsInstallerMedia(ProjectFile projectFile) {
        // All fields are initialized from the default constants, so they hold those defaults
        // before any readChildren call.
        super(projectFile, WINDOWS_ELEMENT);
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder mediaBuilder) {
        // Each call builds a new InstallerCompiler around this media set, so the compiler reads
        // the settings as they are at build time.
        return new InstallerCompiler(this, mediaBuilder);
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
    public JreBundle createDescriptor() {
        // Returns a new Pack200JreBundle bound to the shared config, the same descriptor type
        // UnixInstallerMedia creates.
        return new Pack200JreBundle(getConfig());
    }

    @Override
    public boolean isUnixLike() {
        // Forced to false along with the WINDOWS platform type, as in WindowsArchiveMedia.
        return false;
    }

    public boolean isVerifyIntegrity() {
        return this.verifyIntegrity;
    }

    public void setVerifyIntegrity(boolean verifyIntegrity) {
        // Listeners still see the old value through isVerifyIntegrity while this event runs.
        firePropertyChange(VERIFY_INTEGRITY_KEY, this.verifyIntegrity, verifyIntegrity);
        this.verifyIntegrity = verifyIntegrity;
    }

    public boolean isMsi() {
        return msi;
    }

    public void setMsi(boolean msi) {
        // Setting msi to false leaves msiScope, msiProductIdType and msiCustomProductId unchanged.
        firePropertyChange(MSI_KEY, this.msi, msi);
        this.msi = msi;
    }

    public MsiScope getMsiScope() {
        return msiScope;
    }

    public void setMsiScope(MsiScope msiScope) {
        firePropertyChange(MSI_SCOPE_KEY, this.msiScope, msiScope);
        this.msiScope = msiScope;
    }

    public MsiProductIdType getMsiProductIdType() {
        return msiProductIdType;
    }

    public void setMsiProductIdType(MsiProductIdType msiProductIdType) {
        firePropertyChange(MSI_PRODUCT_ID_TYPE_KEY, this.msiProductIdType, msiProductIdType);
        this.msiProductIdType = msiProductIdType;
    }

    /**
     * The stored ID keeps its variable references. The expand flag decides whether expandVariables
     * replaces them on this call.
     */
    public String getMsiCustomProductId(boolean expand) {
        return resolvePath(msiCustomProductId, expand);
    }

    public void setMsiCustomProductId(String msiCustomProductId) {
        firePropertyChange(MSI_CUSTOM_PRODUCT_ID_KEY, this.msiCustomProductId, msiCustomProductId);
        this.msiCustomProductId = msiCustomProductId;
    }

    public boolean isAllowMultipleInstallations() {
        return allowMultipleInstallations;
    }

    public void setAllowMultipleInstallations(boolean allowMultipleInstallations) {
        firePropertyChange(ALLOW_MULTIPLE_INSTALLATIONS_KEY, this.allowMultipleInstallations, allowMultipleInstallations);
        this.allowMultipleInstallations = allowMultipleInstallations;
    }

    @Override
    public ExecutableArchitecture getArchitecture() {
        return architecture;
    }

    @Override
    public void setArchitecture(ExecutableArchitecture architecture) {
        firePropertyChange(ARCHITECTURE_KEY, this.architecture, architecture);
        this.architecture = architecture;
    }

    @Override
    protected void writeChildren(Element element) {
        // Base installer attributes come first, so these attributes follow them in the element.
        super.writeChildren(element);

        // The MSI settings are written regardless of the msi flag, so scope, ID type and custom ID
        // survive turning MSI off and on again.
        writeBooleanAttribute(element, VERIFY_INTEGRITY_KEY, verifyIntegrity, DEFAULT_VERIFY_INTEGRITY);
        writeBooleanAttribute(element, MSI_KEY, msi, DEFAULT_MSI);
        writeEnumAttribute(element, MSI_SCOPE_KEY, msiScope, DEFAULT_MSI_SCOPE);
        writeEnumAttribute(element, MSI_PRODUCT_ID_TYPE_KEY, msiProductIdType, DEFAULT_MSI_PRODUCT_ID_TYPE);
        writeStringAttribute(element, MSI_CUSTOM_PRODUCT_ID_KEY, msiCustomProductId, DEFAULT_MSI_CUSTOM_PRODUCT_ID);
        writeBooleanAttribute(element, ALLOW_MULTIPLE_INSTALLATIONS_KEY, allowMultipleInstallations, DEFAULT_ALLOW_MULTIPLE_INSTALLATIONS);
        // Architecture is written with writeEnumValue and no default, unlike the attributes above,
        // and only under the architecture key; the legacy jreBitType attribute is never written
        // here.
        writeEnumValue(element, ARCHITECTURE_KEY, (XMLEnum) architecture);
    }

    @Override
    protected void readChildren(Element element) {
        // The base attributes must be read first, in the same order writeChildren wrote them.
        super.readChildren(element);

        // Each read falls back to the field's current value, so absent attributes keep the values
        // set at construction.
        verifyIntegrity = readBooleanAttribute(element, VERIFY_INTEGRITY_KEY, verifyIntegrity);
        msi = readBooleanAttribute(element, MSI_KEY, msi);
        // With no msiScope or msiProductIdType attribute, the fields stay at PER_MACHINE and BUILD
        // after construction. An element that sets only msi="true" therefore gives a per-machine
        // MSI with a product ID type of BUILD.
        msiScope = readEnumAttribute(element, MSI_SCOPE_KEY, msiScope);
        msiProductIdType = readEnumAttribute(element, MSI_PRODUCT_ID_TYPE_KEY, msiProductIdType);
        // The custom ID is stored exactly as read; variable references are expanded only by
        // getMsiCustomProductId(true).
        msiCustomProductId = readStringAttribute(element, MSI_CUSTOM_PRODUCT_ID_KEY, msiCustomProductId);
        allowMultipleInstallations = readBooleanAttribute(element, ALLOW_MULTIPLE_INSTALLATIONS_KEY, allowMultipleInstallations);
        // Architecture is read last through ArchitectureAware, which also accepts the legacy
        // jreBitType attribute.
        architecture = readArchitecture(element);
    }


}
