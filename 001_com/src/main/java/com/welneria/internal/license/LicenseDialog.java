package com.welneria.internal.license;

import java.awt.Image;
import java.awt.Window;
import java.util.List;

/**
 * The dialog in which the user enters a license key. It is shown either over a main window or as
 * its own frame when there is none.
 */
public abstract class LicenseDialog {

    public abstract void initFrame(Window owner, List<Image> iconImages);

    public abstract void showFrame();

    public abstract void showFor(Window window);

    public abstract boolean isCancelled();
}
