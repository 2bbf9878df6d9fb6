/*
 * Builds JVM module option values for a launcher whose main class is given in module mode as
 * "module/package.Class". getAddOpensOption yields a "module/package=com.install4j.runtime" value.
 * getAddModulesOption yields the module name, prefixed with com.install4j.runtime when the runtime
 * is bundled. Outside module mode both give empty results, except that a bundled runtime still
 * adds com.install4j.runtime.
 */
package com.install4j.compiler.build;

import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.JavaLauncherConfig;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ModuleOptions {
    public static final String ADD_OPENS_OPTION = "--add-opens";
    public static final String ADD_MODULES_OPTION = "--add-modules";

    @NotNull
    public static Optional<String> getAddOpensOption(JavaLauncherConfig launcherConfig) {
        if (launcherConfig.getMainMode() != ClassPathMode.MODULE) {
            return Optional.empty();
        }
        String module = launcherConfig.getMainClass(true);
        int i = module.indexOf('/');
        // Example: "app.core/com.acme.Main" gives "app.core/com.acme=com.install4j.runtime";
        // without a slash, or with no dot after it as in "app.core/Main", the result is empty.
        if (i <= -1) return Optional.empty();
        int dot = module.lastIndexOf('.');
        if (dot <= i) return Optional.empty();
        return Optional.of(module.substring(0, dot) + "=com.install4j.runtime");
    }

    @NotNull
    public static Optional<String> getAddModulesOption(JavaLauncherConfig launcherConfig) {
        Optional<String> moduleOption = getModuleName(launcherConfig);
        if (launcherConfig.isBundleRuntime()) {
            // Example: module "app.core" gives "com.install4j.runtime,app.core", and no module
            // name gives "com.install4j.runtime" alone.
            return Optional.of(moduleOption.map(moduleName -> "com.install4j.runtime," + moduleName).orElse("com.install4j.runtime"));
        }
        return moduleOption;
    }

    @NotNull
    private static Optional<String> getModuleName(JavaLauncherConfig launcherConfig) {
        if (launcherConfig.getMainMode() != ClassPathMode.MODULE) {
            return Optional.empty();
        }
        String module = launcherConfig.getMainClass(true);
        int i = module.indexOf('/');
        // Without a slash the whole main class string is taken as the module name.
        if (i > -1) {
            module = module.substring(0, i);
        }
        return Optional.of(module);
    }
}
