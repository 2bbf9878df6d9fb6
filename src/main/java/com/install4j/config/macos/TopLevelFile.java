/*
 * A file copied to the top level of the DMG or folder, with an optional Unix mode and an optional
 * icon position. The mode set here applies only when overrideMode is true; otherwise
 * getEffectiveMode falls back to the project's default file mode. The icon fields implement
 * IconLocated. writeChildren and readChildren add the mode and icon values after the inherited
 * source-file children.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class TopLevelFile extends SourceFileSetting implements IconLocated {
    @XsdElementName
    @XsdDoc("Extra file placed at the top level of the DMG/folder. The 'name' attribute is the destination filename.")
    public static final String FILE_ELEMENT = "file";

    @XsdDoc("When true, the entry's mode replaces the file's permissions; otherwise the project default applies.")
    private static final String OVERRIDE_MODE_KEY = "overrideMode";
    @XsdDoc("Octal Unix permission mode for this file (e.g. '755'). Effective when overrideMode=true.")
    private static final String MODE_KEY = "mode";

    private static final boolean DEFAULT_OVERRIDE_MODE = false;
    /**
     * Used both as the initial mode and as the default handed to writeString for the mode key.
     */
    public static final String DEFAULT_MODE = "644";


    private boolean overrideMode = DEFAULT_OVERRIDE_MODE;
    private String mode = DEFAULT_MODE;

    // icon location
    private boolean useIconLocation = false;
    /**
     * Icon coordinates start at zero, with the icon location turned off.
     */
    private int iconX = 0;
    private int iconY = 0;

    public TopLevelFile(ProjectFile projectFile) {
        super(projectFile, FILE_ELEMENT);
    }

    public boolean isOverrideMode() {
        return overrideMode;
    }

    public void setOverrideMode(boolean overrideMode) {
        recordChange(OVERRIDE_MODE_KEY, this.overrideMode, overrideMode);
        this.overrideMode = overrideMode;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        recordChange(MODE_KEY, this.mode, mode);
        this.mode = mode;
    }

    /**
     * The stored mode counts only when overrideMode is set. Otherwise the default comes from the
     * project's file settings.
     */
    public String getEffectiveMode() {
        // For example, with overrideMode false and mode 755 the result is the project default,
        // while with overrideMode true the same entry yields 755.
        return overrideMode ? mode : getFileSettings().getDefaultFileMode();
    }

    @Override
    public boolean isUseIconLocation() {
        return useIconLocation;
    }

    @Override
    public void setUseIconLocation(boolean useIconLocation) {
        recordChange("useIconLocation", this.useIconLocation, useIconLocation);
        this.useIconLocation = useIconLocation;
    }

    @Override
    public int getIconX() {
        return iconX;
    }

    @Override
    public void setIconX(int iconX) {
        recordChange("iconX", this.iconX, iconX);
        this.iconX = iconX;
    }

    @Override
    public int getIconY() {
        return iconY;
    }

    @Override
    public void setIconY(int iconY) {
        recordChange("iconY", this.iconY, iconY);
        this.iconY = iconY;
    }

    /**
     * Assumes the owning config is a ProjectConfig; any other config type makes the cast throw
     * ClassCastException.
     */
    private FileSettings getFileSettings() {
        return ((ProjectConfig) getConfig()).getFileSettings();
    }

    @Override
    protected void writeChildren(Element el) {
        super.writeChildren(el);
        writeBoolean(el, OVERRIDE_MODE_KEY, overrideMode, DEFAULT_OVERRIDE_MODE);
        writeString(el, MODE_KEY, mode, DEFAULT_MODE);
        // The icon fields are saved through the IconLocated helper after the mode, and
        // readChildren restores them in the same order.
        saveIconLocation(el);
    }


    @Override
    protected void readChildren(Element el) {
        super.readChildren(el);
        overrideMode = readBoolean(el, OVERRIDE_MODE_KEY, overrideMode);
        mode = readString(el, MODE_KEY, mode);
        readIconLocation(el);
    }

    /**
     * Builds the display suffix from the inherited text, then the icon description, then the mode.
     * An entry with overrideMode true and mode 755 ends in mode 755, while one without the
     * override adds nothing for the mode.
     */
    @Override
    protected String getSourceSuffix() {
        return super.getSourceSuffix()
                + getIconVerbose()
                + modeSuffix();
    }

    private String modeSuffix() {
        if (overrideMode) {
            return " mode " + mode;
        }
        return "";
    }
}
