/*
 * Holds the settings that every package-manager media set shares: four lifecycle shell scripts,
 * dependency and replaced-package lists, the config-file flag, the 64-bit JVM requirement, and the
 * setup type with its two application ids. Scalar settings are stored as attributes on the media
 * element, and each script is stored as its own child element. A subclass extends writeChildren
 * and readChildren and must call super first, as LinuxRpmMedia does, so that these settings are
 * handled before its own. The platform is fixed to UNIX, and the default install directory is
 * under /opt.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.config.launcher.TextContent;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.MediaPlatformType;

import org.jdom2.Element;

/**
 * Common base class for package-manager based media sets.
 */
@XsdComplexType
public abstract class PackageMedia extends AbstractMediaSet implements Require64BitVmAware {
    @XsdDoc("Shell fragment executed by the package manager before installation.")
    public static final String PRE_INSTALL_SCRIPT_KEY = "preInstallScript";

    @XsdDoc("Shell fragment executed by the package manager after installation.")
    public static final String POST_INSTALL_SCRIPT_KEY = "postInstallScript";

    @XsdDoc("Shell fragment executed by the package manager before uninstallation.")
    public static final String PRE_UNINSTALL_SCRIPT_KEY = "preUninstallScript";

    @XsdDoc("Shell fragment executed by the package manager after uninstallation.")
    public static final String POST_UNINSTALL_SCRIPT_KEY = "postUninstallScript";

    @XsdDoc("When true, files marked with overwriteMode=\"never\" are written as package-manager config files (so user edits survive upgrades).")
    public static final String OVERWRITE_NEVER_AS_CONFIG_FILES_KEY = "overwriteNeverAsConfigFiles";

    @XsdDoc("Comma-separated package dependency expression in the target package manager's syntax (e.g. 'java-21-openjdk, libstdc++').")
    public static final String DEPENDENCIES_KEY = "dependencies";

    @XsdDoc("Comma-separated list of packages this package replaces or conflicts with.")
    public static final String REPLACED_PACKAGES_KEY = "replacedPackages";

    @XsdDoc("How the install4j installer integrates with the package manager's lifecycle.")
    public static final String SETUP_TYPE_KEY = "setupType";

    @XsdDoc("Id of the installer application invoked from the post-install script when setupType=\"apps\".")
    public static final String POST_INSTALL_APP_ID_KEY = "postInstallAppId";

    @XsdDoc("Id of the installer application invoked from the pre-uninstall script.")
    public static final String PRE_UNINSTALL_APP_ID_KEY = "preUninstallAppId";

    /**
     * This is the default for overwriteNeverAsConfigFiles only; require64BitVm uses DEFAULT_FLAG,
     * which it inherits from Require64BitVmAware.
     */
    private static final boolean DEFAULT_FLAG2 = false;
    /**
     * Every string setting defaults to the empty string, which is also passed as the default value
     * when the attribute is written.
     */
    private static final String DEFAULT_DEPENDENCIES = "";
    private static final String DEFAULT_REPLACED_PACKAGES = "";

    private static final SetupType DEFAULT_SETUP_TYPE = SetupType.DEFAULT;
    private static final String DEFAULT_POST_INSTALL_APP_ID = "";
    private static final String DEFAULT_PRE_UNINSTALL_APP_ID = "";

    /**
     * The script holders have getters but no setters; callers change a script by editing the
     * returned object.
     */
    private TextContent preInstallScript;
    private TextContent postInstallScript;

    private TextContent preUninstallScript;
    private TextContent postUninstallScript;

    /**
     * setupType starts as SetupType.DEFAULT, and the two application ids start empty.
     */
    private SetupType setupType = DEFAULT_SETUP_TYPE;
    private String postInstallAppId = DEFAULT_POST_INSTALL_APP_ID;
    private String preUninstallAppId = DEFAULT_PRE_UNINSTALL_APP_ID;

    private boolean overwriteNeverAsConfigFiles = DEFAULT_FLAG2;
    private String dependencies = DEFAULT_DEPENDENCIES;
    private String replacedPackages = DEFAULT_REPLACED_PACKAGES;
    /**
     * DEFAULT_FLAG comes from the interface and is shared with the other Unix media sets that
     * implement it.
     */
    private boolean require64BitVm = DEFAULT_FLAG;

    protected PackageMedia(ProjectFile projectFile, String elementName) {
        super(projectFile, elementName);
        // super(...) has already run, so getConfig() can be used here. The four TextContent
        // instances are never reassigned in this class. loadTextContent receives these existing
        // objects, so they must exist before any load.
        preInstallScript = new TextContent(getConfig());
        postInstallScript = new TextContent(getConfig());

        preUninstallScript = new TextContent(getConfig());
        postUninstallScript = new TextContent(getConfig());
    }

    @Override
    protected String defaultInstallDir() {
        // The ${compiler:sys.shortName} placeholder is returned as it stands; this method does not
        // expand it.
        return "/opt/${compiler:sys.shortName}";
    }

    @Override
    public MediaPlatformType getPlatformType() {
        // Every package media set reports UNIX, whatever the concrete subclass is.
        return MediaPlatformType.UNIX;
    }

    /**
     * The same live TextContent instance is returned each time, so edits through it change what
     * writeChildren later saves.
     */
    public TextContent getPreInstallScript() {
        return preInstallScript;
    }

    public TextContent getPostInstallScript() {
        return postInstallScript;
    }

    public TextContent getPreUninstallScript() {
        return preUninstallScript;
    }

    public TextContent getPostUninstallScript() {
        return postUninstallScript;
    }


    public boolean isOverwriteNeverAsConfigFiles() {
        return overwriteNeverAsConfigFiles;
    }

    public void setOverwriteNeverAsConfigFiles(boolean overwriteNeverAsConfigFiles) {
        firePropertyChange(OVERWRITE_NEVER_AS_CONFIG_FILES_KEY, this.overwriteNeverAsConfigFiles, overwriteNeverAsConfigFiles);
        this.overwriteNeverAsConfigFiles = overwriteNeverAsConfigFiles;
    }

    /**
     * With resolved false the raw stored text is returned; with true it goes through resolvePath
     * first.
     */
    public String getDependencies(boolean resolved) {
        return resolvePath(dependencies, resolved);
    }

    public void setDependencies(String dependencies) {
        firePropertyChange(DEPENDENCIES_KEY, this.dependencies, dependencies);
        this.dependencies = dependencies;
    }

    public String getReplacedPackages(boolean resolved) {
        return resolvePath(replacedPackages, resolved);
    }

    public void setReplacedPackages(String replacedPackages) {
        firePropertyChange(REPLACED_PACKAGES_KEY, this.replacedPackages, replacedPackages);
        this.replacedPackages = replacedPackages;
    }

    @Override
    public boolean isRequire64BitVm() {
        return require64BitVm;
    }

    @Override
    public void setRequire64BitVm(boolean require64BitVm) {
        // The key comes from the interface, so listeners see the same property name for every
        // media set that implements Require64BitVmAware.
        firePropertyChange(Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, this.require64BitVm, require64BitVm);
        this.require64BitVm = require64BitVm;
    }

    public SetupType getSetupType() {
        return setupType;
    }

    public void setSetupType(SetupType setupType) {
        firePropertyChange(SETUP_TYPE_KEY, this.setupType, setupType);
        this.setupType = setupType;
    }

    public String getPostInstallAppId() {
        return postInstallAppId;
    }

    public void setPostInstallAppId(String postInstallAppId) {
        firePropertyChange(POST_INSTALL_APP_ID_KEY, this.postInstallAppId, postInstallAppId);
        this.postInstallAppId = postInstallAppId;
    }

    public String getPreUninstallAppId() {
        return preUninstallAppId;
    }

    public void setPreUninstallAppId(String preUninstallAppId) {
        firePropertyChange(PRE_UNINSTALL_APP_ID_KEY, this.preUninstallAppId, preUninstallAppId);
        this.preUninstallAppId = preUninstallAppId;
    }

    @Override
    protected void writeChildren(Element element) {
        // The order is: superclass content, then attributes, then the four script children. Each
        // write adds all four script elements, even when a script is empty.
        super.writeChildren(element);
        writeBooleanAttribute(element, OVERWRITE_NEVER_AS_CONFIG_FILES_KEY, overwriteNeverAsConfigFiles, DEFAULT_FLAG2);
        writeStringAttribute(element, DEPENDENCIES_KEY, dependencies, DEFAULT_DEPENDENCIES);
        writeStringAttribute(element, REPLACED_PACKAGES_KEY, replacedPackages, DEFAULT_REPLACED_PACKAGES);
        writeBooleanAttribute(element, Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, require64BitVm, DEFAULT_FLAG);

        // The enum is written through its XML token, with SetupType.DEFAULT given as the default
        // value.
        writeEnumAttribute(element, SETUP_TYPE_KEY, setupType, DEFAULT_SETUP_TYPE);
        writeStringAttribute(element, POST_INSTALL_APP_ID_KEY, postInstallAppId, DEFAULT_POST_INSTALL_APP_ID);
        writeStringAttribute(element, PRE_UNINSTALL_APP_ID_KEY, preUninstallAppId, DEFAULT_PRE_UNINSTALL_APP_ID);

        // saveTextContent creates a new element each time it is called, so this method should be
        // called only once per target element to avoid duplicate children.
        saveTextContent(preInstallScript, PRE_INSTALL_SCRIPT_KEY, element);
        saveTextContent(postInstallScript, POST_INSTALL_SCRIPT_KEY, element);

        saveTextContent(preUninstallScript, PRE_UNINSTALL_SCRIPT_KEY, element);
        saveTextContent(postUninstallScript, POST_UNINSTALL_SCRIPT_KEY, element);
    }

    @Override
    protected void readChildren(Element element) {
        // Fields that are missing from the element fall back to their current values, so a read
        // applies only the attributes that are present on top of the existing state.
        super.readChildren(element);

        overwriteNeverAsConfigFiles = readBooleanAttribute(element, OVERWRITE_NEVER_AS_CONFIG_FILES_KEY, overwriteNeverAsConfigFiles);
        dependencies = readStringAttribute(element, DEPENDENCIES_KEY, dependencies);
        replacedPackages = readStringAttribute(element, REPLACED_PACKAGES_KEY, replacedPackages);
        require64BitVm = readBooleanAttribute(element, Require64BitVmAware.REQUIRE_64_BIT_VM_KEY, require64BitVm);

        // The current setupType is the fallback, and the result is cast back to SetupType.
        setupType = (SetupType)readEnumAttribute(element, SETUP_TYPE_KEY, setupType);
        postInstallAppId = readStringAttribute(element, POST_INSTALL_APP_ID_KEY, postInstallAppId);
        preUninstallAppId = readStringAttribute(element, PRE_UNINSTALL_APP_ID_KEY, preUninstallAppId);

        // The existing TextContent objects created in the constructor are filled in place rather
        // than replaced, so references handed out by the getters stay valid after a read.
        loadTextContent(preInstallScript, PRE_INSTALL_SCRIPT_KEY, element);
        loadTextContent(postInstallScript, POST_INSTALL_SCRIPT_KEY, element);

        loadTextContent(preUninstallScript, PRE_UNINSTALL_SCRIPT_KEY, element);
        loadTextContent(postUninstallScript, POST_UNINSTALL_SCRIPT_KEY, element);
    }

    /**
     * Wraps the script in a child element named after its key, for example preInstallScript, and
     * attaches it to the parent through addChild.
     */
    private void saveTextContent(TextContent textContent, String elementName, Element parent) {
        Element element = new Element(elementName);
        textContent.writeTo(element);
        addChild(element, parent);
    }

    /**
     * If the child element is missing, the TextContent is left unchanged rather than cleared.
     */
    private void loadTextContent(TextContent textContent, String elementName, Element parent) {
        Element element = parent.getChild(elementName);
        if (element != null) {
            textContent.readFrom(element);
        }
    }
}
