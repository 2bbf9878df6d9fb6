/*
 * Declares the settings shared by macOS media configurations: DMG volume name, architecture,
 * window styling, background image, window geometry, bundle icon position and icon size. Each
 * setting has a key constant that names it in XML and a default constant, and implementers supply
 * the getters and setters. The default methods saveMacosCommon and readMacosCommon serialize all
 * of these through XmlUtil in the same order, so only the accessors need implementing.
 * makeAllPathsRelative rebases the one file path among them.
 */
package com.install4j.config.macos;

import com.welneria.internal.util.XmlUtil;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.config.ProjectConfig;

import java.io.File;

import org.jdom2.Element;

public interface MacosCommonConfig {

    @XsdDoc("Name shown for the mounted DMG volume in Finder. May contain compiler variables.")
    public static final String VOLUME_NAME_KEY = "volumeName";

    @XsdDoc("Target CPU architecture for the produced macOS bundle. Selects which JRE flavor is bundled.")
    public static final String ARCHITECTURE_KEY = "architecture";

    @XsdDoc("How the mounted DMG window is styled.")
    public static final String DMG_STYLING_MODE_KEY = "dmgStylingMode";

    @XsdDoc("When true, backgroundImageFile is shown as the DMG window background.")
    public static final String USE_BACKGROUND_IMAGE_KEY = "useBackgroundImage";

    @XsdDoc("Path to the DMG window background image (typically a 600x400 .png or .tiff). Effective when useBackgroundImage=true.")
    public static final String BACKGROUND_IMAGE_FILE_KEY = "backgroundImageFile";

    @XsdDoc("X coordinate of the application bundle's icon inside the DMG window, in pixels.")
    public static final String BUNDLE_X_KEY = "bundleX";

    @XsdDoc("Y coordinate of the application bundle's icon inside the DMG window, in pixels.")
    public static final String BUNDLE_Y_KEY = "bundleY";

    @XsdDoc("X coordinate of the DMG window when first opened, in pixels.")
    public static final String WINDOW_X_KEY = "windowX";

    @XsdDoc("Y coordinate of the DMG window when first opened, in pixels.")
    public static final String WINDOW_Y_KEY = "windowY";

    @XsdDoc("Width of the DMG window when first opened, in pixels.")
    public static final String WINDOW_WIDTH_KEY = "windowWidth";

    @XsdDoc("Height of the DMG window when first opened, in pixels.")
    public static final String WINDOW_HEIGHT_KEY = "windowHeight";

    @XsdDoc("Icon size used for items in the DMG window, in pixels (e.g. 64, 96, 128).")
    public static final String ICON_SIZE_KEY = "iconSize";

    /**
     * This default is a compiler variable reference rather than a literal volume name. Save
     * compares the getter's unresolved value, fetched with false, against it.
     */
    public static final String DEFAULT_VOLUME_NAME = "${compiler:sys.shortName}";
    public static final MacosArchitecture DEFAULT_ARCHITECTURE = MacosArchitecture.DEFAULT;
    public static final DmgStylingMode DEFAULT_DMG_STYLING_MODE = DmgStylingMode.DEFAULT;
    public static final boolean DEFAULT_USE_BACKGROUND_IMAGE = false;
    public static final String DEFAULT_BACKGROUND_IMAGE_FILE = "";
    public static final int DEFAULT_BUNDLE_X = 100;
    public static final int DEFAULT_BUNDLE_Y = 100;
    public static final int DEFAULT_WINDOW_X = 100;
    public static final int DEFAULT_WINDOW_Y = 100;
    /**
     * The default 600 by 400 window matches the size that the background image key documents as
     * typical.
     */
    public static final int DEFAULT_WINDOW_WIDTH = 600;
    public static final int DEFAULT_WINDOW_HEIGHT = 400;
    public static final int DEFAULT_ICON_SIZE = 128;

    /**
     * The flag selects whether variable references in the stored text are resolved. The default
     * methods below always pass false.
     */
    String getVolumeName(boolean resolveVariables);

    void setVolumeName(String volumeName);

    MacosArchitecture getArchitecture();

    void setArchitecture(MacosArchitecture architecture);

    DmgStylingMode getDmgStylingMode();

    void setDmgStylingMode(DmgStylingMode dmgStylingMode);

    boolean isUseBackgroundImage();

    void setUseBackgroundImage(boolean useBackgroundImage);

    String getBackgroundImageFile(boolean resolveVariables);

    void setBackgroundImageFile(String backgroundImageFile);

    int getBundleX();

    void setBundleX(int bundleX);

    int getBundleY();

    void setBundleY(int bundleY);

    int getWindowX();

    void setWindowX(int windowX);

    int getWindowY();

    void setWindowY(int windowY);

    int getWindowWidth();

    void setWindowWidth(int windowWidth);

    int getWindowHeight();

    void setWindowHeight(int windowHeight);

    int getIconSize();

    void setIconSize(int iconSize);

    /**
     * Returns the section holding the files, symlinks, archives and icon markers placed beside the
     * bundle.
     */
    public TopLevelFiles getTopLevelFiles();

    boolean isSupportedBy(com.install4j.compiler.MediaBuilder builder);

    boolean isEnabled();

    /**
     * Writes each setting as a child value under the parent, handing XmlUtil the default alongside
     * the current value. Getters are called with false so that variable references are stored
     * unresolved.
     */
    default void saveMacosCommon(Element parent) {
        XmlUtil.writeString(parent, VOLUME_NAME_KEY, getVolumeName(false), DEFAULT_VOLUME_NAME);
        XmlUtil.writeEnum(parent, ARCHITECTURE_KEY, getArchitecture(), DEFAULT_ARCHITECTURE);
        XmlUtil.writeEnum(parent, DMG_STYLING_MODE_KEY, getDmgStylingMode(), DEFAULT_DMG_STYLING_MODE);
        XmlUtil.writeBoolean(parent, USE_BACKGROUND_IMAGE_KEY, isUseBackgroundImage(), DEFAULT_USE_BACKGROUND_IMAGE);
        XmlUtil.writeString(parent, BACKGROUND_IMAGE_FILE_KEY, getBackgroundImageFile(false), DEFAULT_BACKGROUND_IMAGE_FILE);
        XmlUtil.writeInt(parent, BUNDLE_X_KEY, getBundleX(), DEFAULT_BUNDLE_X);
        XmlUtil.writeInt(parent, BUNDLE_Y_KEY, getBundleY(), DEFAULT_BUNDLE_Y);
        XmlUtil.writeInt(parent, WINDOW_X_KEY, getWindowX(), DEFAULT_WINDOW_X);
        XmlUtil.writeInt(parent, WINDOW_Y_KEY, getWindowY(), DEFAULT_WINDOW_Y);
        XmlUtil.writeInt(parent, WINDOW_WIDTH_KEY, getWindowWidth(), DEFAULT_WINDOW_WIDTH);
        XmlUtil.writeInt(parent, WINDOW_HEIGHT_KEY, getWindowHeight(), DEFAULT_WINDOW_HEIGHT);
        XmlUtil.writeInt(parent, ICON_SIZE_KEY, getIconSize(), DEFAULT_ICON_SIZE);
    }

    /**
     * Mirrors saveMacosCommon key for key, passing each current getter value as the third
     * argument. Each result is stored through the matching setter, so any logic in the
     * implementer's setters also runs on load.
     */
    default void readMacosCommon(Element parent) {
        setVolumeName(XmlUtil.readString(parent, VOLUME_NAME_KEY, getVolumeName(false)));
        setArchitecture(XmlUtil.readEnum(parent, ARCHITECTURE_KEY, getArchitecture()));
        setDmgStylingMode(XmlUtil.readEnum(parent, DMG_STYLING_MODE_KEY, getDmgStylingMode()));
        // The flag and the image path are read separately. A path may be kept while the flag is
        // false, since the doc on the path key makes it effective only when the flag is set.
        setUseBackgroundImage(XmlUtil.readBoolean(parent, USE_BACKGROUND_IMAGE_KEY, isUseBackgroundImage()));
        setBackgroundImageFile(XmlUtil.readString(parent, BACKGROUND_IMAGE_FILE_KEY, getBackgroundImageFile(false)));
        setBundleX(XmlUtil.readInt(parent, BUNDLE_X_KEY, getBundleX()));
        setBundleY(XmlUtil.readInt(parent, BUNDLE_Y_KEY, getBundleY()));
        setWindowX(XmlUtil.readInt(parent, WINDOW_X_KEY, getWindowX()));
        setWindowY(XmlUtil.readInt(parent, WINDOW_Y_KEY, getWindowY()));
        setWindowWidth(XmlUtil.readInt(parent, WINDOW_WIDTH_KEY, getWindowWidth()));
        setWindowHeight(XmlUtil.readInt(parent, WINDOW_HEIGHT_KEY, getWindowHeight()));
        setIconSize(XmlUtil.readInt(parent, ICON_SIZE_KEY, getIconSize()));
    }

    /**
     * Among these settings only the background image is a file reference, so it is the only value
     * re-resolved from the old root directory against the new one.
     */
    default void makeAllPathsRelative(File oldRootDir, File newRootDir) {
        setBackgroundImageFile(ProjectConfig.resolveReference(getBackgroundImageFile(false), oldRootDir, newRootDir));
    }
}
