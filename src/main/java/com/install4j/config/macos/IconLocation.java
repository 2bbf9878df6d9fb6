/*
 * A top-level item that only carries an icon position. Both the current and the default
 * use-icon-location flags are fixed to true, so the position is always in effect.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType
public class IconLocation extends IconLocationSetting {

    @XsdElementName
    @XsdDoc("Icon-position marker for an existing top-level item: positions the icon in the DMG window without adding a new file.")
    public static final String ICON_LOCATION_ELEMENT = "iconLocation";

    public IconLocation(ProjectFile projectFile) {
        super(projectFile, ICON_LOCATION_ELEMENT);
    }

    @Override
    public boolean isUseIconLocation() {
        return true;
    }

    @Override
    public boolean getDefaultUseIconLocation() {
        return true;
    }

    @Override
    public String toString() {
        // Appends the trimmed icon description to the base label inside a bracketed suffix.
        return super.toString() + " {[" + getIconVerbose().trim() + ")]:f:(128,128,128)}";
    }
}
