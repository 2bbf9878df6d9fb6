package com.install4j.jdk;

import com.install4j.jdk.download.JdkDownloader;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.AbstractTask;
import com.install4j.launcher2.BuildException;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link JdkSource} of a build: messages go to the build log and the build's cancel button
 * aborts downloads.
 */
public class JdkResolver implements JdkSource {
    /**
     * A JDK home, as located for a release.
     */
    public static class LocatedJdk {
        private final File home;

        LocatedJdk(@NotNull File home) {
            this.home = home;
        }

        /**
         * The module file of java.base in the jmods directory, or null if the JDK has no jmods.
         */
        @Nullable
        public File getFile() {
            File file = new File(home, "jmods/java.base.jmod");
            return file.isFile() ? file : null;
        }
    }

    /**
     * Gets the release of the provider, downloading it if it is not in the cache yet, or returns
     * null if cachedOnly is set and it would have to be downloaded.
     */
    @Nullable
    public static LocatedJdk locateJdk(@NotNull JdkProvider2 release, @NotNull JdkSource source, boolean cachedOnly) throws BuildException {
        try {
            File home = JdkDownloader.download(release.getProviderId(), release.getRelease(), 0, source, cachedOnly);
            return home == null ? null : new LocatedJdk(home);
        } catch (BuildException e) {
            throw e;
        } catch (Exception e) {
            throw new BuildException("Could not get JDK release \"" + release.getRelease() + "\" of provider " + release.getProviderId() + ": " + e.getMessage(), e);
        }
    }

    private final Logger logger;
    private final AbstractTask task;

    public JdkResolver(@NotNull Logger logger, @NotNull AbstractTask task) {
        this.logger = logger;
        this.task = task;
    }

    @Override
    public void info(@NotNull String message) {
        logger.info(message);
    }

    @Override
    public void checkCancelled() throws InterruptedException {
        task.checkCancelled();
    }
}
