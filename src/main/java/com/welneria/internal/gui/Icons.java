/*
 * Creates each SVG icon once, when the class is initialized, as a shared constant. loadIcon makes
 * 16x16 icons and loadBannerIcon makes 48x48 ones, both under the /svg/ prefix. Some constants
 * reuse another file, so NATIVE_LIBRARY looks like FOLDER and FILE_ASSOCIATION looks like FILE.
 */
package com.welneria.internal.gui;

/**
 * Icons of the GUI framework, read from svg/ resources.
 */
public class Icons {
    public static final SvgIcon SYNCHRONIZE = loadIcon("synchronize.svg");
    public static final SvgIcon BROWSE = loadIcon("browse.svg");
    public static final SvgIcon FOLDER = loadIcon("folder.svg");
    public static final SvgIcon ADD = loadIcon("add.svg");
    public static final SvgIcon FILE = loadIcon("file.svg");
    public static final SvgIcon NATIVE_LIBRARY = loadIcon("folder.svg");
    public static final SvgIcon FILE_ASSOCIATION = loadIcon("file.svg");
    public static final SvgIcon URL_HANDLER = loadIcon("website.svg");
    public static final SvgIcon ENTER_KEY_ICON = loadBannerIcon("license_key.svg");
    public static final SvgIcon EVALUATE_ICON = loadBannerIcon("info.svg");

    public static SvgIcon loadIcon(String name) {
        return new SvgIcon("/svg/" + name, 16, 16);
    }

    public static SvgIcon loadBannerIcon(String name) {
        return new SvgIcon("/svg/" + name, 48, 48);
    }
}
