/*
 * Defines the sink for build output. Implementations supply publish plus the title, status and
 * progress hooks. The default level methods wrap text in a LogMessage with a MessageLevel and send
 * it through publish. finish prints a closing summary with elapsed time, local timestamp and
 * warning count. NO_OP_LOGGER drops everything, while CONSOLE_LOGGER prints each message's plain
 * text to standard output and ignores all other hooks.
 */
package com.install4j.launcher;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public interface Logger {
    void publish(LogMessage message);

    void setTitle(String title);
    void setStatus(String status);
    void end();
    void setProgress(int progressValue);
    void updateProgress(String message, float progressValue);

    default void info(String message) {
        message(message, MessageLevel.INFO, null);
    }

    default void verbose(String message) {
        message(message, MessageLevel.VERBOSE, null);
    }

    default void warning(String warning, String longerText) {
        message(warning, MessageLevel.WARNING, longerText);
    }

    /**
     * Every default level method ends here, so overriding publish alone redirects all of them.
     */
    default void message(String message, MessageLevel messageLevel, String longerText) {
        LogMessage logMessage = new LogMessage(message, messageLevel, longerText);
        publish(logMessage);
    }

    default void finish(long start, int warningsCount, boolean verbose) {
        // Elapsed time is rounded to tenths of a second. For 12345 ms the value 123.45 rounds to
        // 123, which divided by ten gives 12.3, printed as "12.3".
        String duration = String.valueOf(1.f * Math.round(1.f * (System.currentTimeMillis() - start) / 100) / 10);
        String now = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // With warnings, the summary goes through plain (muted) and is pluralised: 1 gives "1
        // warning", 3 gives "3 warnings". The follow-up hint depends on verbose.
        if (warningsCount > 0) {
            info(ConsoleFormatter.plain("Build completed in " + duration + " seconds at " + now + " with " + warningsCount + " " + (warningsCount > 1 ? "warnings" : "warning") + "."));
            if (!verbose) {
                info("Run the build in verbose mode to get instructions on how to suppress selected warnings.");
            } else {
                info("Check the instructions below the warnings on how to suppress them.");
            }
        } else {
            info(ConsoleFormatter.strong("Build completed in " + duration + " seconds at " + now + "."));
        }
    }

    Logger NO_OP_LOGGER = new Logger() {
        @Override
        public void publish(LogMessage message) {
        }

        @Override
        public void setTitle(String title) {
        }

        @Override
        public void setStatus(String status) {
        }

        @Override
        public void end() {
        }

        @Override
        public void setProgress(int value) {
        }

        @Override
        public void updateProgress(String detail, float progress) {
        }
    };

    Logger CONSOLE_LOGGER = new Logger() {
        @Override
        public void publish(LogMessage message) {
            // Title, status, end and progress calls below do nothing, so the console only shows
            // published messages.
            System.out.println(message.getPlainText());
        }

        @Override
        public void setTitle(String title) {
        }

        @Override
        public void setStatus(String status) {
        }

        @Override
        public void end() {
        }

        @Override
        public void setProgress(int value) {
        }

        @Override
        public void updateProgress(String detail, float progress) {
        }
    };
}
