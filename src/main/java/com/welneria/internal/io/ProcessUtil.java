/*
 * Starts one daemon thread per process stream that reads it to the end, appending the text to a
 * shared buffer when one is given.
 */
package com.welneria.internal.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads the output of started processes, so that they do not block on a full pipe.
 */
public final class ProcessUtil {
    private ProcessUtil() {
    }

    /**
     * Appends stdout and stderr to the buffer as they arrive, each from its own thread. With wait,
     * the call returns when both streams have ended.
     */
    public static void readOutput(Process process, StringBuffer output, boolean wait) {
        // StringBuffer is synchronized, so both threads can append to it; chunks of stdout and
        // stderr interleave in arrival order.
        Thread stdout = drain(process.getInputStream(), output);
        Thread stderr = drain(process.getErrorStream(), output);
        if (wait) {
            try {
                stdout.join();
                stderr.join();
            } catch (InterruptedException e) {
                // An interrupt stops the wait early with the flag restored; the threads keep
                // appending afterwards.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads and discards stdout and stderr.
     */
    public static void consumeOutput(Process process) {
        // Returns at once; nothing waits for the threads.
        drain(process.getInputStream(), null);
        drain(process.getErrorStream(), null);
    }

    private static Thread drain(InputStream in, StringBuffer output) {
        Thread thread = new Thread(() -> {
            char[] buffer = new char[4096];
            try (Reader reader = new InputStreamReader(in, Charset.defaultCharset())) {
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (output != null) {
                        output.append(buffer, 0, count);
                    }
                }
            } catch (IOException e) {
                // the process has ended
            }
        }, "process output");
        // Daemon threads do not keep the JVM running if a process never closes its output.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
