/*
 * Enumerates the container formats a macOS media set can produce. Each constant carries four
 * strings: the value stored in project XML, a label for display, the extension of the produced
 * file, and an HTML description. getXMLValue and getXMLEnums let generic XML code write a constant
 * as its xmlValue and find it again among all constants. toString and getDescription feed the
 * user-facing selection lists.
 */
package com.install4j.config.macos;

import com.welneria.internal.annotations.HtmlText;
import com.welneria.internal.util.DescribedEnum;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum ArchiveType implements XMLEnum, DescribedEnum {

    /**
     * The arguments follow the constructor order: xmlValue, displayName, fileExtension,
     * description. xmlValue and fileExtension coincide for DMG and TGZ but not for APPSTORE, which
     * is stored as "appstore" yet produces a "pkg" file.
     */
    DMG("dmg", "DMG archive", "dmg", "DMG is the most common format used to deploy applications on macOS. When double-clicked in the Finder, the DMG will be mounted and a new Finder window will be opened."),
    TGZ("tgz", ".tgz archive", "tgz", "When double-clicked in the Finder, a .tgz file is extracted in-place. This may be preferable to DMG for non-GUI applications and folder archives."),
    @XsdDoc("Sandboxed `.pkg` for App Store submission. Requires App Store distribution certificates and an entitlements bundle. → doc/concepts/codeSigning.xml")
    APPSTORE("appstore", ".pkg for App Store submission", "pkg", "A .pkg file suitable for App Store submission will be generated. The PKCS #12 file for code signing must contain certificates of the types \"Apple Distribution\" as well as \"3rd Party Mac Developer Installer\" together with their private key. A \"Developer ID Application\" certificate for standalone distribution for other media files can also be contained and will not be used for this media file.<p>If selected, sandboxing will be activated for the application bundle and all contained executables. Make sure to configure entitlements as required, set a custom bundle identifier and the application category on the \"Executable info->macOS options\" step of the launcher wizard. In addition, you need an icon with formats 16x16, 32x32, 128x128, 256x256, 512x512 and their @2x variants to pass the App Store validation.</p><p>You can upload the generated .pkg file to Apple with the <a href='https://apps.apple.com/us/app/transporter/id1450874784'>transporter</a> app on a Mac.</p>");
    private final String xmlValue;
    private final String displayName;
    private final String fileExtension;
    @HtmlText
    private final String description;

    ArchiveType(String xmlValue, String displayName, String fileExtension, @HtmlText String description) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
        this.fileExtension = fileExtension;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * Each call returns a fresh array from values(), so a caller may sort or modify it without
     * affecting the enum or other callers.
     */
    public ArchiveType[] getValues() {
        return ArchiveType.values();
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Returns the display label rather than the constant name, so lists show e.g. ".tgz archive"
     * for TGZ. Code that needs a stable identifier must use getXMLValue or name().
     */
    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }

}
