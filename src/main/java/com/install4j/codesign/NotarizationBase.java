/*
 * Drives the notarization of build artifacts. create returns a NotarizationTask, or null when no
 * notary tool is available. notarizeFile has the subclass create a Submission, uploads it and
 * polls its status until there is a verdict. Rejections do not throw; they collect in a list that
 * getFailureMessage joins, so several files can be tried before the build reports them. runCommand
 * runs the external tool and puts the notaryTool setting in place of /usr/bin/xcrun.
 */
package com.install4j.codesign;

import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.macos.MacCompilerContext;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.security.Pkcs11LoginException;
import com.welneria.internal.util.CommandLineUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Submits files to the notary service and polls until each one is accepted or rejected.
 * Rejections are collected and reported by getFailureMessage. The tool that the commands name as
 * /usr/bin/xcrun can be replaced with the notaryTool setting, e.g. to run a stand-in.
 */
public abstract class NotarizationBase {
    private static final String XCRUN = "/usr/bin/xcrun";

    protected final MediaBuilder builder;
    protected final Logger logger;
    protected NotarizationCredentials credentials;
    /**
     * Accumulates over all notarizeFile calls on this instance.
     */
    private final List<String> failures = new ArrayList<>();

    protected NotarizationBase(MediaBuilder builder, Logger logger, NotarizationCredentials credentials) throws BuildException, IOException, InterruptedException {
        this.builder = builder;
        this.logger = logger;
        this.credentials = credentials;
    }

    /**
     * Returns null when the notary tool is missing, as it is off macOS unless a stand-in is set.
     */
    @Nullable
    public static NotarizationTask create(MediaBuilder builder, Logger logger, NotarizationCredentials credentials) throws BuildException, IOException, InterruptedException {
        // Null only when no notaryTool is set and /usr/bin/xcrun does not exist; a set notaryTool
        // skips the file check.
        if (builder.getExtensionVariable("notaryTool", "").isEmpty() && !new File(XCRUN).exists()) {
            return null;
        }
        return new NotarizationTask(builder, logger, credentials);
    }

    public void setCredentials(NotarizationCredentials credentials) {
        this.credentials = credentials;
    }

    public void notarizeFile(MacCompilerContext context, File artifact) throws BuildException, Pkcs11LoginException {
        Submission submission = createTask(context, artifact);
        logger.info("Notarizing " + artifact.getName());
        try {
            submission.upload();
            // The setting defaults to 20 seconds, so the default wait between checks is 20000 ms;
            // the long multiply keeps large settings from overflowing.
            long pollMillis = builder.getIntProperty("notarizationPollSeconds", 20) * 1000L;
            // The first check runs right after the upload; polling goes on while the service gives
            // no answer or the submission is still in progress.
            while (!submission.checkStatus() || submission.accepted == null) {
                Thread.sleep(pollMillis);
            }
        } catch (IOException e) {
            throw new BuildException(e);
        } catch (InterruptedException e) {
            throw new BuildException(true);
        }
        // The loop only ends with accepted set, so unboxing it never meets null.
        if (submission.accepted) {
            logger.info("Notarization of " + artifact.getName() + " accepted");
        } else {
            failures.add("Notarization of " + artifact.getName() + " was rejected" + (submission.logPath != null ? ", see " + submission.logPath : ""));
        }
    }

    @Nullable
    public String getFailureMessage() {
        return failures.isEmpty() ? null : String.join("\n", failures);
    }

    @NotNull
    protected abstract Submission createTask(MacCompilerContext context, File artifact);

    /**
     * Runs the command; a password is passed with --password.
     */
    protected ProcessResult runCommand(List<String> command, @Nullable String password) throws IOException, InterruptedException {
        List<String> commandLine = new ArrayList<>();
        String notaryTool = builder.getExtensionVariable("notaryTool", "");
        // Only commands that start with xcrun are redirected: the arguments that splitArgs makes
        // from notaryTool take xcrun's place ahead of the remaining ones.
        if (command.getFirst().equals(XCRUN) && !notaryTool.isEmpty()) {
            CommandLineUtil.splitArgs(commandLine, notaryTool);
            commandLine.addAll(command.subList(1, command.size()));
        } else {
            commandLine.addAll(command);
        }
        if (password != null) {
            // The password goes last, after all command arguments.
            commandLine.addAll(List.of("--password", password));
        }
        // Logged arguments equal to the password show as ***; with no password nothing is masked.
        logger.verbose("Running " + String.join(" ", commandLine.stream().map(s -> s.equals(password) ? "***" : s).toList()));
        Process process = new ProcessBuilder(commandLine).start();
        // Standard input is closed at once, so the tool sees end of input instead of waiting for
        // it.
        process.getOutputStream().close();
        // Standard error is drained on another thread while this one reads standard output, so a
        // full pipe on either stream cannot stall the process; waitFor runs once standard output
        // ends.
        CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
        String output = read(process.getInputStream());
        return new ProcessResult(process.waitFor(), output, error.join());
    }

    private static String read(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Drops anything before the XML declaration, such as warnings the tool prints first.
     */
    protected static String normalizeOutput(@Nullable String output) {
        if (output == null) {
            return "";
        }
        int start = output.indexOf("<?xml");
        // Only a declaration after position 0 trims the text: "warning\n<?xml ..." becomes "<?xml
        // ...", while output without a declaration is kept whole.
        return start > 0 ? output.substring(start) : output;
    }

    protected static void logResult(ProcessResult result, boolean error, Logger logger) {
        for (String text : new String[]{result.getOutput(), result.getError()}) {
            if (text != null && !text.isBlank()) {
                // Output of a failed command is logged at info level, otherwise only verbosely;
                // null or blank streams are skipped.
                if (error) {
                    logger.info(text.strip());
                } else {
                    logger.verbose(text.strip());
                }
            }
        }
    }

    public static class ProcessResult {
        private final int exitCode;
        private final String output;
        private final String error;

        public ProcessResult(int exitCode, String output, String error) {
            this.exitCode = exitCode;
            this.output = output;
            this.error = error;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * One file on its way through the notary service.
     */
    public abstract class Submission {
        protected final String productName;
        protected final File artifact;
        protected String requestId;
        /**
         * When a subclass sets it, the rejection message names it.
         */
        protected String logPath;
        /**
         * Null until checkStatus reports a verdict, then true for accepted and false for rejected.
         */
        protected Boolean accepted;
        protected int attempts;

        protected Submission(String productName, File artifact) {
            this.productName = productName;
            this.artifact = artifact;
        }

        public abstract void upload() throws BuildException, IOException, InterruptedException, Pkcs11LoginException;

        public abstract boolean fetchLog() throws BuildException, IOException, InterruptedException;

        /**
         * True when the service answered; accepted is then set unless the work is in progress.
         */
        public abstract boolean checkStatus() throws BuildException, IOException, InterruptedException;
    }
}
