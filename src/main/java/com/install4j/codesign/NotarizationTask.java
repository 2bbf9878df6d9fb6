/*
 * Notarizes a macOS artifact by running xcrun notarytool as an external process and parsing its
 * plist output. A job first uploads the artifact with submit and keeps the returned request id.
 * checkStatus then polls info with that id and records whether the result was accepted, and
 * fetchLog writes the notarization log next to the artifact when it was rejected. Every command
 * gets the same credential arguments, team id and plist output format. Upload must come first
 * because status and log need requestId.
 */
package com.install4j.codesign;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import com.install4j.security.Pkcs11LoginException;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.macos.MacCompilerContext;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

public class NotarizationTask extends NotarizationBase {

    /**
     * Status values in notarytool's info output; any other final status counts as not accepted.
     */
    public static final String ACCEPTED_STATUS = "Accepted";
    public static final String IN_PROGRESS_STATUS = "In Progress";

    public class NotarizationJob extends NotarizationBase.Submission {
        /**
         * Appended to every notarytool command as --team-id.
         */
        private final String teamId;

        public NotarizationJob(String productName, String teamId, File artifact) {
            super(productName, artifact);
            this.teamId = teamId;
        }

        @Override
        public void upload() throws BuildException, IOException, InterruptedException, Pkcs11LoginException {
            // The password argument is null except in PASSWORD mode; see getPassword.
            ProcessResult uploadResult = runCommand(withCredentialArgs(Arrays.asList(
                    "/usr/bin/xcrun", "notarytool", "submit", artifact.getAbsolutePath()
            )), getPassword());

            if (uploadResult.getExitCode() == 0) {
                NSDictionary response;
                try {
                    // On success the output must be a plist dictionary. A parse failure, or a
                    // result that is not a dictionary so the cast fails, lands in the catch below.
                    response = (NSDictionary) PropertyListParser.parse(normalizeOutput(uploadResult.getOutput()).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // The result is logged only when both output streams are non-null. The thrown
                    // message names the artifact but not the cause.
                    if (uploadResult.getOutput() != null && uploadResult.getError() != null) {
                        logResult(uploadResult, true, logger);
                    }
                    throw new BuildException("could not upload " + artifact.getName());
                }
                // Throws when the dictionary has no string id, so a job never continues without a
                // request id.
                requestId = getRequestId(response);
            } else {
                // stderr is preferred; if it is null or holds only blank lines, stdout is used
                // instead.
                String output = trimLines(uploadResult.getError());
                if (output == null || output.isBlank()) {
                    output = trimLines(uploadResult.getOutput());
                }
                // Messages mentioning credentials, a password or 401 are raised as
                // Pkcs11LoginException, a different type from the BuildException used for other
                // upload errors.
                if (output != null && (output.contains("credentials") || output.contains("password") || output.contains("401"))) {
                    throw new Pkcs11LoginException(output);
                }
                throw new BuildException("could not upload " + artifact.getName() + ": " + output);
            }
        }

        private String trimLines(String string) {
            // Drops blank lines and joins the rest with single newlines: the lines "a", "  " and
            // "b" become "a" and "b" on two lines.
            return string == null ? null : string.lines().filter(Predicate.not(String::isBlank)).collect(Collectors.joining("\n"));
        }

        @Override
        public boolean fetchLog() throws BuildException, IOException, InterruptedException {
            try {
                ProcessResult logResult = runCommand(withCredentialArgs( Arrays.asList(
                        "/usr/bin/xcrun", "notarytool", "log", requestId
                )), getPassword());
                // The log file is written and logPath set only for a zero exit code and non-blank
                // output. The method still returns true when this is skipped.
                if (logResult.getExitCode() == 0 && !logResult.getOutput().isBlank()) {
                    // CREATE with TRUNCATE_EXISTING overwrites a log left by an earlier run
                    // instead of appending to it.
                    Files.writeString(Path.of(artifact.getAbsolutePath() + ".notarization.log"), logResult.getOutput(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    this.logPath = new File(artifact.getAbsolutePath() + ".notarization.log").getCanonicalPath();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean checkStatus() throws BuildException, IOException, InterruptedException {
            boolean done = false;
            try {
                // Counts calls since the last one that got through without an exception; such a
                // call resets it to 1 below.
                attempts++;
                ProcessResult infoResult = runCommand(withCredentialArgs(Arrays.asList(
                        "/usr/bin/xcrun", "notarytool", "info", requestId
                )), getPassword());

                NSDictionary response;
                try {
                    String normalized = normalizeOutput(infoResult.getOutput());
                    // Blank output is read as an empty dictionary, which yields a null status
                    // below.
                    response = normalized.isBlank() ? new NSDictionary() : (NSDictionary) PropertyListParser.parse(normalized.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    logResult(infoResult, true, logger);
                    // This exception is caught by the outer catch, so it only propagates once the
                    // retry limit is passed.
                    throw new BuildException("could not check notarization result " + artifact.getName());
                }

                // done becomes true for any zero exit code, even while the status is In Progress
                // or missing; in those cases accepted keeps its previous value.
                if (infoResult.getExitCode() == 0) {
                    String status = getStatus(response);
                    if (status != null && !status.equals(IN_PROGRESS_STATUS)) {
                        accepted = status.equals(ACCEPTED_STATUS);
                    }
                    done = true;
                }
                attempts = 1;
            } catch (Exception e) {
                // Errors are swallowed, and the call returns false, until attempts exceeds the
                // notarizationInfoErrorTryCount property, 5 by default. After a reset to 1, the
                // next five failing calls raise attempts to 2 through 6, so the fifth of them
                // rethrows.
                if (attempts > builder.getIntProperty("notarizationInfoErrorTryCount", 5)) {
                    throw e;
                }
            }
            // The log is fetched only for a finished job that was explicitly not accepted; a null
            // accepted skips it.
            if (done && accepted != null && !accepted) {
                fetchLog();
            }
            return done;
        }

        /**
         * Builds a new list and leaves the argument untouched. A profile gives -p with the profile
         * name. An API key gives --key with the absolute key path, plus --key-id and --issuer.
         * PASSWORD mode gives --apple-id. Team id and plist output format are appended in every
         * mode.
         */
        private List<String> withCredentialArgs(List<String> list) {
            ArrayList<String> updated = new ArrayList<>(list);
            if (credentials.getAuthType() == NotarizationCredentials.AuthType.KEYCHAIN_PROFILE) {
                updated.addAll(List.of("-p", credentials.getAppleIdOrProfile()));
            } else if (credentials.getAuthType() == NotarizationCredentials.AuthType.API_KEY) {
                updated.addAll(List.of("--key", credentials.getKeyFile().getAbsolutePath(), "--key-id", credentials.getApiKeyId(), "--issuer", credentials.getIssuerId()));
            } else {
                updated.addAll(List.of("--apple-id", credentials.getAppleIdOrProfile()));
            }
            updated.addAll(List.of("--team-id", teamId, "--output-format", "plist"));
            return updated;
        }
    }

    /**
     * Only PASSWORD mode has a password; keychain profile and API key modes return null.
     */
    private String getPassword() {
        return credentials.getAuthType() == NotarizationCredentials.AuthType.PASSWORD ? credentials.getAppSpecificPassword() : null;
    }

    /**
     * Throws when id is missing or not a string, so callers never get a null request id.
     */
    private static String getRequestId(NSDictionary dictionary) throws BuildException {
        NSObject subObject = dictionary.get("id");
        if (subObject instanceof NSString) {
            return ((NSString) subObject).getContent();
        } else {
            throw new BuildException("request id not found: " + dictionary);
        }
    }

    /**
     * Returns null instead of throwing; checkStatus treats null like In Progress and leaves
     * accepted unchanged.
     */
    private static String getStatus(NSDictionary dictionary) {
        NSObject subObject = dictionary.get("status");
        if (subObject instanceof NSString) {
            return ((NSString) subObject).getContent();
        } else {
            return null;
        }
    }

    public NotarizationTask(MediaBuilder context, Logger logger, NotarizationCredentials credentials) throws BuildException, IOException, InterruptedException {
        super(context, logger, credentials);
    }

    @Override
    @NotNull
    protected NotarizationBase.Submission createTask(MacCompilerContext context, File artifact) {
        // The team id handed to the job is the context's product id.
        return new NotarizationJob(context.getProductName(), context.getProductId(), artifact);
    }
}
