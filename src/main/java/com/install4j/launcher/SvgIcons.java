/*
 * Holds icons loaded once, at class initialization, from SVG resources in a fixed classpath
 * folder; the private constructor keeps the class from being instantiated. defaultIcon is derived
 * from the variable icon set, which works because static fields initialize in textual order.
 */
package com.install4j.launcher;

import com.welneria.internal.gui.SvgIconLoader;
import com.welneria.internal.gui.SvgIcon;

public class SvgIcons {

    private static final SvgIconLoader svgLoader = new SvgIconLoader("com/install4j/base/svg/");

    public static final SvgIcon variableIcon = svgLoader.loadIconSet("variable.svg");

    public static final SvgIcon defaultIcon = variableIcon.getDefault();
    public static final SvgIcon archiveIcon = svgLoader.loadIcon("archive.svg");
    public static final SvgIcon envVarIcon = svgLoader.loadIcon("envvar.svg");
    public static final SvgIcon failOnErrorIcon = svgLoader.loadIcon("fail_on_error.svg");
    public static final SvgIcon folderScanIcon = svgLoader.loadIcon("folder_scan.svg");
    public static final SvgIcon sseRegistryIcon = svgLoader.loadIcon("sse_registry.svg");


    private SvgIcons() {
    }

}
