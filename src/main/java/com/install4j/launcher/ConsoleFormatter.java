/*
 * Wraps text in TerminalStyle markers and writes exception reports to a Logger. Every styling
 * method returns its input unchanged unless the running launcher reports GUI mode, so plain
 * console output carries no markers. logException logs the class and message of each link in the
 * cause chain at info level, skipping links whose message only repeats their cause. It then logs
 * the full stack trace at verbose level and returns the innermost throwable to the caller.
 */
package com.install4j.launcher;

import com.welneria.internal.gui.TerminalStyleRegistry;
import com.welneria.internal.gui.terminal.TerminalStyle;
import com.welneria.internal.util.TextUtil;
import com.install4j.launcher2.BuildException;

public class ConsoleFormatter {
    private static final String CAUSE_PREFIX = "Cause: ";

    static {
        // Done in the static initializer, so the style factory is registered before any formatting
        // method of this class can run.
        TerminalStyleRegistry.setFactory(TerminalStyle::new);
    }

    private ConsoleFormatter() {
    }

    public static String highlight(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.HIGHLIGHT_START + s + TerminalStyle.RESET;
    }

    public static String heading(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.colorStart("#" + s) + s + TerminalStyle.COLOR_END;
    }

    public static String muted(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.MUTED_START + s + TerminalStyle.MUTED_END;
    }

    public static String magenta(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.rgbStart("#C000C0") + s + TerminalStyle.RESET;
    }

    public static String underline(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.UNDERLINE_START + s + TerminalStyle.UNDERLINE_END;
    }

    public static String bright(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.BRIGHT_START + s + TerminalStyle.BRIGHT_END;
    }

    public static String faint(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.FAINT_START + s + TerminalStyle.FAINT_END;
    }

    public static String error(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.ERROR_START + s + TerminalStyle.ERROR_END;
    }

    public static String strong(String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.STRONG_START + s + TerminalStyle.STRONG_END;
    }

    /**
     * Plain text is rendered in the muted style rather than left unformatted.
     */
    public static String plain(String s) {
        return muted(s);
    }

    public static String colorize(String color, String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.colorStart(color) + s + TerminalStyle.COLOR_END;
    }

    public static String styled(String style, String s) {
        if (!isColorEnabled()) {
            return s;
        }
        return TerminalStyle.styleStart(style) + s + TerminalStyle.STYLE_END;
    }

    private static boolean isColorEnabled() {
        // Checked on every call, so the result follows whatever the current launcher instance
        // reports at that moment.
        return AbstractLauncher.getInstance().isGui();
    }

    /**
     * A blank info line separates the report from earlier output. The returned throwable is the
     * deepest one in the chain, or e itself when it has no cause.
     */
    public static Throwable logException(Logger logger, Throwable e) {
        logger.info("");

        Throwable rootCause = logCauseChain(logger, e);

        String stackTrace = TextUtil.getStackTrace(e);
        logger.verbose(ConsoleFormatter.faint("Stack trace:"));
        logger.verbose("");
        // The trace is split on newlines so that each line is styled on its own.
        String[] lines = stackTrace.split("\n");
        for (String line : lines) {
            logger.verbose(ConsoleFormatter.faint(line));
        }

        return rootCause;
    }

    private static Throwable logCauseChain(Logger logger, Throwable e) {
        String message = e.getMessage();

        Throwable cause = e.getCause();
        String causeMessage = cause != null ? cause.getMessage() : null;

        // skip the message if the cause's message repeats it
        boolean logCause = cause == null
                || (message != null && (causeMessage == null || !message.endsWith(causeMessage)));
        // Example: new RuntimeException(cause) gets cause.toString() as its message, which ends
        // with the cause's message, so only the cause is printed. A throwable with a null message
        // but a non-null cause is skipped as well.
        if (logCause) {
            String className = e.getClass().getName();
            if (e instanceof BuildException) {
                // BuildException is shown under the label CompileException; every other class
                // appears under its fully qualified name.
                className = "CompileException";
            }
            logger.info(ConsoleFormatter.faint(CAUSE_PREFIX + className));
            if (message != null && !message.isEmpty()) {
                String[] messages = message.split("\n");
                for (String part : messages) {
                    // Continuation lines are indented by the width of "Cause: " (seven spaces), so
                    // they line up under the class name.
                    logger.info(" ".repeat(CAUSE_PREFIX.length()) + ConsoleFormatter.faint(part));
                }
            }
        }

        if (cause == null) {
            return e;
        }
        // Each call handles one link of the chain, so the recursion depth equals the chain length.
        return logCauseChain(logger, cause);
    }
}
