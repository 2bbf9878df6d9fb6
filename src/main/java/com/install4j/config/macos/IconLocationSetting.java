/*
 * A top-level DMG item that also stores an icon position. It implements IconLocated with fields
 * whose setters fire property change events. It hooks the inherited XML read and write so that the
 * position is stored with the item's other data.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class IconLocationSetting extends TopLevelItem implements IconLocated {

    private boolean useIconLocation = false;
    private int iconX = 0;
    private int iconY = 0;

    protected IconLocationSetting(ProjectFile project, String targetPath) {
        super(project, targetPath);
    }

    @Override
    public boolean isUseIconLocation() {
        return useIconLocation;
    }

    @Override
    public void setUseIconLocation(boolean useIconLocation) {
        // The field still holds the old value at this point, so firePropertyChange has to run
        // before the assignment to report the right old/new pair. Both coordinate setters use the
        // same order.
        firePropertyChange(USE_ICON_LOCATION_KEY, this.useIconLocation, useIconLocation);
        this.useIconLocation = useIconLocation;
    }

    @Override
    public int getIconX() {
        return iconX;
    }

    @Override
    public void setIconX(int iconX) {
        firePropertyChange(ICON_X_KEY, this.iconX, iconX);
        this.iconX = iconX;
    }

    @Override
    public int getIconY() {
        return iconY;
    }

    @Override
    public void setIconY(int iconY) {
        firePropertyChange(ICON_Y_KEY, this.iconY, iconY);
        this.iconY = iconY;
    }

    /**
     * Superclass data is written first, then the three icon attributes go onto the same element;
     * readChildren follows the same order.
     */
    @Override
    protected void writeChildren(Element parent) {
        super.writeChildren(parent);
        saveIconLocation(parent);
    }

    @Override
    protected void readChildren(Element parent) {
        super.readChildren(parent);
        readIconLocation(parent);
    }
}
