/*
 * Adds the platform element, names launchers with .exe and turns the forward slashes of source
 * directories into backslashes for target paths.
 */
package com.install4j.compiler.params;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.launcher.Launcher2;

import org.jdom2.Element;

/**
 * Params file of Windows media: launchers are ".exe" files and target paths use '\'.
 */
public class WindowsParamsFileBuilder extends ParamsFileBuilder {

    public WindowsParamsFileBuilder(MediaSetCompiler compiler) {
        super(compiler);
    }

    @Override
    protected void writeContent(Element configurationElement) {
        configurationElement.addContent(new Element("platform").setAttribute("name", getCompiler().getTypeName()));
    }

    @Override
    protected String getComponentFileSuffix(Launcher2 launcher) {
        return ".exe";
    }

    @Override
    protected String toTargetPath(String sourceDirectory) {
        // Every '/' is replaced, e.g. lib/ext becomes lib\ext; backslashes already there stay.
        return sourceDirectory.replace('/', '\\');
    }
}
