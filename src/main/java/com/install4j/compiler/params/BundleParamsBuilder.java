/*
 * Writes a platform element named after the compiler's media type and gives every launcher the
 * .app suffix, so each launcher is its own bundle.
 */
package com.install4j.compiler.params;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.launcher.Launcher2;

import org.jdom2.Element;

/**
 * Params file of macOS media where each launcher is an application bundle.
 */
public class BundleParamsBuilder extends ParamsFileBuilder {

    public BundleParamsBuilder(MediaSetCompiler compiler) {
        super(compiler);
    }

    @Override
    protected void writeContent(Element configurationElement) {
        configurationElement.addContent(new Element("platform").setAttribute("name", getCompiler().getTypeName()));
    }

    @Override
    protected String getComponentFileSuffix(Launcher2 launcher) {
        return ".app";
    }
}
