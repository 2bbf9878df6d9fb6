/*
 * Static helpers for JRE bundles and JDK tools. The two name parsers strip ".tar.gz" and split the
 * rest at the last dash: getMinVersion returns the version after it and getMaxVersion the platform
 * before it. getExecutable resolves a tool under bin, and runPack200 runs that tool and fails the
 * build on a nonzero exit.
 */
package com.install4j.jdk;

import com.install4j.launcher2.BuildException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tools of a JDK and the names of JRE bundles. A bundle name has the canonical form
 * "&lt;platform&gt;-&lt;java version&gt;.tar.gz", e.g. "windows-amd64-17.0.2.tar.gz".
 */
public final class JdkTools {
    private static final String BUNDLE_SUFFIX = ".tar.gz";

    private JdkTools() {
    }

    /**
     * The Java version in a bundle name, e.g. "17.0.2". Throws NumberFormatException for a name
     * that is not in canonical form.
     */
    public static String getMinVersion(File jreBundle) {
        String name = stripSuffix(jreBundle.getName());
        // For "windows-amd64-17.0.2.tar.gz" the last dash is the one before "17.0.2". A name with
        // no dash is kept whole, so "17.tar.gz" yields "17".
        String version = name.substring(name.lastIndexOf('-') + 1);
        // Only digits joined by dots pass; "linux-x64-17.zip" leaves "17.zip", which fails.
        if (!version.matches("\\d+(\\.\\d+)*")) {
            throw new NumberFormatException(jreBundle.getName());
        }
        return version;
    }

    /**
     * The platform in a bundle name, e.g. "windows-amd64".
     */
    public static String getMaxVersion(File jreBundle) {
        String name = stripSuffix(jreBundle.getName());
        int dash = name.lastIndexOf('-');
        if (dash < 0) {
            throw new NumberFormatException(jreBundle.getName());
        }
        return name.substring(0, dash);
    }

    private static String stripSuffix(String name) {
        return name.endsWith(BUNDLE_SUFFIX) ? name.substring(0, name.length() - BUNDLE_SUFFIX.length()) : name;
    }

    /**
     * The executable of a JDK tool, e.g. bin/pack200 or bin\pack200.exe.
     */
    public static File getExecutable(String name, File javaHome) {
        File bin = new File(javaHome, "bin");
        File exe = new File(bin, name + ".exe");
        // The .exe is preferred when present; otherwise the plain name is returned whether or not
        // that file exists.
        return exe.isFile() ? exe : new File(bin, name);
    }

    /**
     * Runs pack200 on a jar; its output goes to the packed file.
     */
    public static void runPack200(File jar, File packedFile, File pack200Executable, List<String> args) throws IOException, InterruptedException, BuildException {
        List<String> command = new ArrayList<>();
        command.add(pack200Executable.getPath());
        command.addAll(args);
        command.add(packedFile.getPath());
        command.add(jar.getPath());
        // Merging stderr into stdout and reading it all before waitFor keeps the child from
        // blocking on a full pipe, and it captures both streams for the error message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Bytes are decoded with the platform default charset.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new BuildException("pack200 failed for " + jar.getName() + ": " + output.trim());
        }
    }
}
