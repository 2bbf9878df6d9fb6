/*
 * Adds an export path to the directory presets, written as a path attribute on the element passed
 * to createChild and read back in readExtras. setExport stores its value without firing a property
 * change.
 */
package com.install4j.config.settings;

import org.jdom2.Element;

public class ExportSetting extends com.install4j.b.b.settings.DirectoryPresets {

    private final static String EXPORT_KEY = "export";

    private final static String DEFAULT_EXPORT = "";

    private String export = DEFAULT_EXPORT;

    public String getExport() {
        return export;
    }

    public void setExport(String export) {
        this.export = export;
    }

    @Override
    protected void createChild(Element child) {
        writePathAttribute(child, EXPORT_KEY, export, DEFAULT_EXPORT);
    }



    @Override
    protected void readExtras(Element e) {
        // The current value is passed as the fallback argument to readPath.
        export = readPath(e, EXPORT_KEY, export);
    }
}
