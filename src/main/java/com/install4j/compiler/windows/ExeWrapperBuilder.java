/*
 * A launcher config that differs from ExeLauncherConfig only in its message key prefix;
 * WindowsExeCompiler.createLauncher returns a new one on each call.
 */
package com.install4j.compiler.windows;

import com.install4j.launcher2.ExeLauncherConfig;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.b.b.classpath.PathEntry;

/**
 * Supplies "exe4j." as the property prefix. All other behaviour comes from ExeLauncherConfig.
 */
public class ExeWrapperBuilder extends ExeLauncherConfig {
    /**
     * All five arguments go to ExeLauncherConfig unchanged and in the same order.
     */
    public ExeWrapperBuilder(LauncherConfigBase config2, ConfigStore config, String menuGroupId, String displayedId, PathEntry.PathResolver buildContext) {
        super(config2, config, menuGroupId, displayedId, buildContext);
    }

    @Override
    protected String getMessageKeyPrefix() {
        return "exe4j.";
    }
}
