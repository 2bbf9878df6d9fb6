/*
 * Callbacks that locateJdk forwards to JdkDownloader; JdkResolver implements them for builds.
 */
package com.install4j.jdk;

import org.jetbrains.annotations.NotNull;

/**
 * Where JDK lookups and downloads report to and are cancelled from.
 */
public interface JdkSource {
    void info(@NotNull String message);

    /**
     * Called between the steps of a download; throws to abort it.
     */
    void checkCancelled() throws Exception;
}
