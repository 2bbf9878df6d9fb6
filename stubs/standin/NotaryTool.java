// Stands in for Apple's notary service as reached through "xcrun notarytool": answers submit, info
// and log with plist (log: JSON) output, from the submitted file alone. A non-empty file is
// accepted, an empty one is rejected; the first info call for a submission says "In Progress".
// An empty --password is refused as invalid credentials (HTTP 401). State is kept in files under
// the directory named by the system property notary.standin.dir (default: temp dir).
// Point the notaryTool setting (-Dinstall4j.notaryTool="java -cp <classes> standin.NotaryTool") at it.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Prints plist (log: JSON) whatever --output-format asks and ignores other flags such as --wait,
 * so submit returns at once and status must be polled with info; notarytool itself prints text
 * unless a format is given.
 */
public class NotaryTool {

    public static void main(String[] args) throws Exception {
        List<String> arguments = List.of(args);
        int command = arguments.indexOf("notarytool") + 1;
        int password = arguments.indexOf("--password");
        if (password >= 0 && args[password + 1].isEmpty()) {
            System.err.println("Error: HTTP status code: 401. Invalid credentials. Username or password is incorrect.");
            System.exit(1);
        }
        File stateDir = new File(System.getProperty("notary.standin.dir", System.getProperty("java.io.tmpdir")), "notary-standin");
        stateDir.mkdirs();
        switch (args[command]) {
            case "submit" -> {
                File file = new File(args[command + 1]);
                byte[] content = Files.readAllBytes(file.toPath());
                String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
                // The id comes from the file's hash and absolute path, so submitting the same file
                // again gives the same id and resets its state, whereas the notary service gives
                // each submission a new id.
                String id = UUID.nameUUIDFromBytes((sha256 + file.getAbsolutePath()).getBytes()).toString();
                Properties state = new Properties();
                state.setProperty("name", file.getName());
                state.setProperty("sha256", sha256);
                state.setProperty("status", content.length > 0 ? "Accepted" : "Invalid");
                state.setProperty("polls", "0");
                store(state, new File(stateDir, id));
                System.out.println(plist("id", id, "message", "Successfully uploaded file", "path", file.getAbsolutePath()));
            }
            case "info" -> {
                Properties state = load(stateDir, args[command + 1]);
                int polls = Integer.parseInt(state.getProperty("polls"));
                state.setProperty("polls", String.valueOf(polls + 1));
                store(state, new File(stateDir, args[command + 1]));
                System.out.println(plist("id", args[command + 1], "name", state.getProperty("name"), "status", polls == 0 ? "In Progress" : state.getProperty("status")));
            }
            case "log" -> {
                Properties state = load(stateDir, args[command + 1]);
                boolean accepted = state.getProperty("status").equals("Accepted");
                System.out.println("{\"jobId\": \"" + args[command + 1] + "\", \"status\": \"" + state.getProperty("status") + "\", \"archiveFilename\": \"" + state.getProperty("name")
                        + "\", \"sha256\": \"" + state.getProperty("sha256") + "\", \"issues\": " + (accepted ? "null" : "[{\"severity\": \"error\", \"message\": \"The file is empty.\"}]") + "}");
            }
            default -> {
                System.err.println("Error: unknown command " + args[command]);
                System.exit(64);
            }
        }
    }

    private static String plist(String... keysAndValues) {
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            plist.append("\t<key>").append(keysAndValues[i]).append("</key>\n\t<string>").append(keysAndValues[i + 1]).append("</string>\n");
        }
        return plist.append("</dict>\n</plist>").toString();
    }

    private static Properties load(File stateDir, String id) throws IOException {
        File file = new File(stateDir, id);
        if (!file.isFile()) {
            System.err.println("Error: Submission does not exist or does not belong to your team. id: " + id);
            System.exit(1);
        }
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            state.load(in);
        }
        return state;
    }

    private static void store(Properties state, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            state.store(out, null);
        }
    }
}
