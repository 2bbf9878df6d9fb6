/*
 * Splash screen configuration whose version line is fixed to "version ${compiler:sys.version}",
 * filled from the compiler variable at build time.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.SplashScreenConfig;

@XsdComplexType
public class VersionConfig extends SplashScreenConfig {
    public VersionConfig(ProjectFile project) {
        super(project);
    }

    @Override
    protected String getVersionText() {
        return "version ${compiler:sys.version}";
    }
}
