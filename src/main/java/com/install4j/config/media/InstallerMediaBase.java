/*
 * Adds two installer settings, a base install directory and a ContentFilesType that says how
 * distribution files are packaged, and turns off bundling of downloadable components by default.
 * Both settings follow the parent's pattern: setters fire a property change before storing.
 * writeChildren and readChildren call super first and then handle the two attributes in the same
 * order.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public abstract class InstallerMediaBase extends InstallerConfigBase {
    @XsdDoc("Pre-filled installation base directory shown to the user. Empty falls back to the platform default (e.g. Program Files on Windows).")
    private static final String CUSTOM_INSTALL_BASE_DIR_KEY = "customInstallBaseDir";

    @XsdDoc("How distribution files are packaged relative to the installer.")
    private static final String CONTENT_FILES_TYPE_KEY = "contentFilesType";

    private static final ContentFilesType DEFAULT_CONTENT_FILES_TYPE = ContentFilesType.INTERNAL;

    private static final String DEFAULT_INSTALL_BASE_DIR = "";

    private ContentFilesType contentFilesType = DEFAULT_CONTENT_FILES_TYPE;

    private String installBaseDir = DEFAULT_INSTALL_BASE_DIR;

    public InstallerMediaBase(ProjectFile projectFile, String name) {
        super(projectFile, name);
    }

    /**
     * Makes includeAllDownloadableComponents start false and be written relative to false, so
     * getEffectiveDownloadableComponents returns only the explicitly included components unless
     * the flag is set.
     */
    @Override
    protected boolean bundlesDownloadablesByDefault() {
        return false;
    }

    public ContentFilesType getContentFilesType() {
        return contentFilesType;
    }

    public void setContentFilesType(ContentFilesType contentFilesType) {
        firePropertyChange(CONTENT_FILES_TYPE_KEY, this.contentFilesType, contentFilesType);
        this.contentFilesType = contentFilesType;
    }

    public String getInstallBaseDir(boolean expanded) {
        return resolvePath(installBaseDir, expanded);
    }

    public void setInstallBaseDir(String installBaseDir) {
        firePropertyChange(CUSTOM_INSTALL_BASE_DIR_KEY, this.installBaseDir, installBaseDir);
        this.installBaseDir = installBaseDir;
    }

    @Override
    protected void writeChildren(Element root) {
        super.writeChildren(root);
        // Written after all parent attributes, matching readChildren, which reads the same two
        // after super returns.
        writeAttribute(root, CUSTOM_INSTALL_BASE_DIR_KEY, installBaseDir, DEFAULT_INSTALL_BASE_DIR);
        writeAttribute(root, CONTENT_FILES_TYPE_KEY, contentFilesType, DEFAULT_CONTENT_FILES_TYPE);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        installBaseDir = readString(element, CUSTOM_INSTALL_BASE_DIR_KEY, installBaseDir);
        // readEnum's result is cast back to the enum type; a missing attribute keeps the current
        // value, which on a new object is INTERNAL.
        contentFilesType = (ContentFilesType) readEnum(element, CONTENT_FILES_TYPE_KEY, contentFilesType);
    }
}
