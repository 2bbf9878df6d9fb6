/*
 * Project-wide JRE bundle setting stored under the jreBundles element; it makes the default
 * provider optional once a release is set and declares the default JRE modules as a dependency.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;

import java.util.List;
import java.util.Objects;

@XsdComplexType
public class JreBundleSetting extends JreBundle {
    @XsdElementName
    @XsdDoc("Project-wide default JRE bundle. Per-media-set <jreBundle> can override. → doc/concepts/jreBundles.md")
    private static final String ELEMENT_NAME = "jreBundles";

    public JreBundleSetting(com.install4j.dsl.annotations.ProjectFile pf) {
        super(pf, ELEMENT_NAME);
    }

    @Override
    protected boolean isDefaultProviderOptional() {
        // Objects.equals makes this true for any release except the empty string, including null:
        // a null release gives !false, which is true.
        return !Objects.equals(getRelease(), "");
    }

    @Override
    protected void addDependencies(List<com.install4j.dsl.annotations.ConfigSection> dependencies) {
        // Each call adds a new DefaultModules built from getConfig() to the caller's list.
        dependencies.add(new JreModules.DefaultModules(getConfig()));
    }
}
