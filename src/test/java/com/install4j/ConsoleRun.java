/*
 * Runs a main class in a child JVM with this JVM's java executable and class path. It captures the
 * exit code and the standard output and error, decoded as UTF-8, and returns them in the record.
 * run is the shorthand for the normal entry point; runMain lets tests start their own driver
 * classes with extra system properties. install4j.baseDir points at a bin folder under the
 * location of the compiled classes.
 */
package com.install4j;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the command line compiler in its own JVM, like the start script, so that its exits can be
 * checked. The settings file is the given one instead of the user's.
 */
record ConsoleRun(int exitCode, String out, String err) {

    static ConsoleRun run(Path configFile, String... args) throws IOException, InterruptedException, URISyntaxException {
        return runMain(Install4JApplication.class.getName(), List.of("-Dtest.configFile=" + configFile), args);
    }

    /**
     * Runs a main class of the program with the given system properties.
     */
    static ConsoleRun runMain(String mainClass, List<String> properties, String... args) throws IOException, InterruptedException, URISyntaxException {
        // The directory or archive the program's classes were loaded from.
        File classes = new File(Install4JApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(),
                "-Dinstall4j.baseDir=" + new File(classes, "bin")));
        // The system properties go before the main class so the java launcher reads them as JVM
        // options; args follow it as program arguments.
        command.addAll(properties);
        command.add(mainClass);
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        // Closing standard input gives the child an immediate end of input, so nothing it reads
        // from the console can wait forever.
        process.getOutputStream().close();
        byte[] out = process.getInputStream().readAllBytes();
        byte[] err = process.getErrorStream().readAllBytes();
        process.waitFor(60, TimeUnit.SECONDS);
        return new ConsoleRun(process.exitValue(), new String(out, StandardCharsets.UTF_8), new String(err, StandardCharsets.UTF_8));
    }

    /**
     * The JUnit console launcher loads the tests with its own class loader, Maven puts them on the
     * class path.
     */
    private static String classPath() throws URISyntaxException {
        // Under a URLClassLoader the class path is rebuilt from its URLs; otherwise
        // java.class.path already holds it.
        if (ConsoleRun.class.getClassLoader() instanceof URLClassLoader urlClassLoader) {
            List<String> entries = new ArrayList<>();
            for (URL url : urlClassLoader.getURLs()) {
                entries.add(new File(url.toURI()).getPath());
            }
            return String.join(File.pathSeparator, entries);
        }
        return System.getProperty("java.class.path");
    }
}
