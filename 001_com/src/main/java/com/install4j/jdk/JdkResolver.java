package com.install4j.jdk;

import com.install4j.launcher.Logger;
import com.install4j.launcher2.AbstractTask;

import org.jetbrains.annotations.NotNull;

/**
 * The {@link JdkSource} of a build: messages go to the build log and the build's cancel button
 * aborts downloads.
 */
public class JdkResolver implements JdkSource {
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
