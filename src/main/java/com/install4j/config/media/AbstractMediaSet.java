/*
 * Base for media sets that bundle every downloadable component by default. It uses a JreBundle
 * built from the owning project as its descriptor.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.config.jre.JreBundle;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType
public abstract class AbstractMediaSet extends InstallerConfigBase {
    public AbstractMediaSet(ProjectFile projectFile, String name) {
        super(projectFile, name);
    }

    @Override
    protected boolean bundlesDownloadablesByDefault() {
        return true;
    }

    @Override
    public JreBundle createDescriptor() {
        return new JreBundle(getProject());
    }
}
