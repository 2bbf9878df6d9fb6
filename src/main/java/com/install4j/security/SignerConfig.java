/*
 * Holds the timestamp server settings and runs a request against them with retries. fetchWithRetry
 * walks the semicolon-separated URLs in order for up to maxTries rounds, returns the first answer
 * and logs each failure. When a build task is given, it is checked for cancellation before every
 * attempt. readResponse drains a downloader's stream into memory for a request to return.
 */
package com.install4j.security;

import com.install4j.launcher.Logger;
import com.install4j.launcher2.AbstractTask;
import com.install4j.launcher2.BuildException;
import com.install4j.runtime.installer.helper.content.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Timestamp settings: one or more server URLs separated by semicolons, the connection timeout in
 * seconds and the number of rounds over all URLs. With a build task, a cancelled build stops the
 * retries.
 */
public class SignerConfig {
    /**
     * In seconds. Used by the constructor that takes a task.
     */
    private static final int DEFAULT_TIMEOUT = 10;

    private final String timestampUrl;
    private final int timeout;
    private final int maxTries;
    private final AbstractTask task;

    public SignerConfig(@Nullable String timestampUrl, int timeout, int maxTries) {
        this(timestampUrl, timeout, maxTries, null);
    }

    public SignerConfig(@Nullable String timestampUrl, @NotNull AbstractTask task, int maxTries) {
        this(timestampUrl, DEFAULT_TIMEOUT, maxTries, task);
    }

    private SignerConfig(@Nullable String timestampUrl, int timeout, int maxTries, @Nullable AbstractTask task) {
        // Blank strings become null, so getTimestampUrl returns either null or text with some
        // non-whitespace.
        this.timestampUrl = timestampUrl == null || timestampUrl.isBlank() ? null : timestampUrl;
        this.timeout = timeout;
        this.maxTries = maxTries;
        this.task = task;
    }

    @Nullable
    public String getTimestampUrl() {
        return timestampUrl;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Tries every URL in order, up to maxTries rounds, and returns the first answer. The last
     * failure is thrown when none answers.
     */
    public byte[] fetchWithRetry(@NotNull Logger logger, @NotNull Request request) throws IOException, BuildException {
        // This initial exception is thrown only when no attempt runs, i.e. when maxTries is 0 or
        // less.
        IOException lastException = new IOException("no timestamp URL configured");
        for (int i = 0; i < maxTries; i++) {
            // Example: "a;b" with maxTries 2 tries a, b, a, b, stopping at the first success.
            for (String url : timestampUrl.split(";")) {
                if (task != null && task.isCanceled()) {
                    // Cancellation stops the loop before the next attempt, never during one.
                    throw new BuildException(true);
                }
                try {
                    // Each URL is trimmed, so "a; b" works. A BuildException from the request is
                    // not caught and ends the retries.
                    return request.fetch(url.trim());
                } catch (IOException e) {
                    logger.verbose("Timestamp request to " + url.trim() + " failed: " + e.getMessage());
                    lastException = e;
                }
            }
        }
        throw lastException;
    }

    public static ByteArrayOutputStream readResponse(Downloader downloader) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed even if copying fails. The buffer is returned without being read.
        try (InputStream in = downloader.getInputStream()) {
            in.transferTo(out);
        }
        return out;
    }

    public interface Request {
        byte[] fetch(String url) throws IOException, BuildException;
    }
}
