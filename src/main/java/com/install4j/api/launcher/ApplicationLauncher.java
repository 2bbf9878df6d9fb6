/*
 * Looks up a launcher's main class in the launchers.properties resource. It builds a java command
 * from this JVM's java binary, class path and install4j.* system properties, then starts it with
 * inherited I/O. In blocking mode exited runs on the caller's thread after the process ends;
 * otherwise it runs asynchronously on exit. prepareShutdown is never called from this class.
 */
package com.install4j.api.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Starts another launcher of the installation in its own process. launchers.properties beside
 * this class names the main class of each launcher id. The launcher runs with the class path and
 * the install4j.* system properties of this process.
 */
public class ApplicationLauncher {

    /**
     * Told when the launched process has ended.
     */
    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    /**
     * With blocking set this returns after the process has ended and the callback was told.
     */
    public static void launchApplication(String launcherId, String[] arguments, boolean blocking, Callback callback) throws IOException {
        Properties launchers = new Properties();
        try (InputStream in = ApplicationLauncher.class.getResourceAsStream("launchers.properties")) {
            // A missing resource leaves the properties empty, so every id then fails with the
            // IOException below.
            if (in != null) {
                launchers.load(in);
            }
        }
        String mainClass = launchers.getProperty(launcherId);
        if (mainClass == null) {
            throw new IOException("There is no launcher with the id " + launcherId);
        }
        // Starts the same runtime as this process, producing a command like java.home/bin/java -cp
        // <class path> -Dinstall4j.x=y MainClass args.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("install4j.")) {
                // Only install4j.* properties are passed on; other -D settings of this JVM are
                // not.
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.add(mainClass);
        // Null arguments mean the launcher gets no arguments.
        if (arguments != null) {
            command.addAll(Arrays.asList(arguments));
        }
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (blocking) {
            try {
                int exitValue = process.waitFor();
                if (callback != null) {
                    callback.exited(exitValue);
                }
            } catch (InterruptedException e) {
                // On interrupt the child process is destroyed, the interrupt flag is restored for
                // the caller, and the callback is not told.
                process.destroy();
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for launcher " + launcherId);
            }
        } else if (callback != null) {
            // exited runs on a thread of the future's executor, not the caller's. Without a
            // callback, the process is simply left running.
            process.onExit().thenAccept(p -> callback.exited(p.exitValue()));
        }
    }
}
