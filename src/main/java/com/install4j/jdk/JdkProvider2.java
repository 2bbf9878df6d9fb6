/*
 * locateJdk passes these two values to JdkDownloader to find or download the JDK.
 */
package com.install4j.jdk;

import org.jetbrains.annotations.NotNull;

/**
 * A choice of JDK provider and release, as a JRE bundle or its editor holds it.
 */
public interface JdkProvider2 {
    @NotNull
    String getProviderId();

    /**
     * The release key of the provider, or "" if none is chosen.
     */
    @NotNull
    String getRelease();
}
