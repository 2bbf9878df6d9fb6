/*
 * Holder of the icon choices passed between the panel and its subclass. It has value equality over
 * all four fields, and toString reports only the customized flag.
 */
package com.install4j.gui.icon;

import java.io.File;
import java.util.Arrays;

public class IconSettings {
    private boolean customized;
    /**
     * Defaults are empty rather than null. equals calls String.equals on both paths, so they must
     * stay non-null, and an empty path means that icon is generated from the images.
     */
    private File[] iconFiles = new File[0];
    private String windowsIcon = "";
    private String macIcon = "";

    public boolean isCustomized() {
        return customized;
    }

    public void setCustomized(boolean customized) {
        this.customized = customized;
    }

    public File[] getIconFiles() {
        return iconFiles;
    }

    public void setIconFiles(File[] iconFiles) {
        this.iconFiles = iconFiles;
    }

    public String getWindowsIcon() {
        return windowsIcon;
    }

    public void setWindowsIcon(String windowsIcon) {
        this.windowsIcon = windowsIcon;
    }

    public String getMacIcon() {
        return macIcon;
    }

    public void setMacIcon(String macIcon) {
        this.macIcon = macIcon;
    }

    @Override
    public String toString() {
        return customized ? "[customized icon]" : "[default icon]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IconSettings that = (IconSettings) o;
        if (customized != that.customized) return false;
        if (!macIcon.equals(that.macIcon)) return false;
        if (!windowsIcon.equals(that.windowsIcon)) return false;
        // Arrays.equals compares element by element in order, so the same files in a different
        // order are unequal.
        if (!Arrays.equals(iconFiles, that.iconFiles)) return false;
        return true;
    }
}
