/*
 * Gives the macOS plist builder its product details, bundle and installer configuration, compiler
 * objects, logger and output directory.
 */
package com.install4j.compiler.macos;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.MediaBuilder;
import com.install4j.config.macos.MacosArchitecture;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.launcher.Logger;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MacCompilerContext {

    String getProductName();

    boolean isCompressed();

    @Nullable
    String getProductId();

    @NotNull
    MacosArchitecture getBundleConfig();

    @NotNull
    MediaSetCompiler getCompilerConfig();

    MacosCommonConfig getInstallerConfig();

    MediaBuilder getContext();

    Logger getLogger();

    File getOutputDirectory();

    /**
     * Defaults to false; AbstractMacPlistBuilder writes this value as i4j.inSingleBundle.
     */
    default boolean isSingleBundle() {
        return false;
    }

}
