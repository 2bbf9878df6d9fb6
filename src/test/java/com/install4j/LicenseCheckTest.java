/*
 * Runs the command-line program through ConsoleRun against a fresh config file and checks how
 * license keys are handled. The cases are a key saved with -L, no key at all, and floating keys
 * pointing at a RefusingLicenseServer that is either running or already closed. Each case is
 * judged by its exit code and printed messages.
 */
package com.install4j;

import com.welneria.licenseserver.RefusingLicenseServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LicenseCheckTest {
    @TempDir
    Path dir;

    @Test
    void aSavedKeyIsCheckedAndRefused() throws Exception {
        Path configFile = emptyConfig();
        // -L with a key and no project file only stores the key in the config file, so this run
        // succeeds.
        ConsoleRun save = ConsoleRun.run(configFile, "-L", "MADE-UP-KEY");
        assertEquals(0, save.exitCode(), save.err());
        assertTrue(save.out().contains("Updated licensing information."), save.out());
        assertTrue(Files.readString(configFile).contains("MADE-UP-KEY"));

        // The second run builds the project with the saved key and must stop with exit code 1.
        ConsoleRun run = ConsoleRun.run(configFile, "p.install4j");
        assertEquals(1, run.exitCode());
        assertTrue(run.out().contains("The license key is invalid."), run.out());
    }

    @Test
    void withoutAKeyTheRunStops() throws Exception {
        ConsoleRun run = ConsoleRun.run(emptyConfig(), "p.install4j");
        assertEquals(1, run.exitCode());
        assertTrue(run.out().contains("No license key has been entered."), run.out());
    }

    @Test
    void theLicenseServerRefusesAFloatingKey() throws Exception {
        // The port the server ends up on is read back with getPort and put into the FLOAT key.
        try (RefusingLicenseServer server = new RefusingLicenseServer(0)) {
            ConsoleRun run = ConsoleRun.run(emptyConfig(), "-L", "FLOAT:127.0.0.1:" + server.getPort(), "p.install4j");
            assertEquals(1, run.exitCode());
            assertTrue(run.out().contains("Updated licensing information."), run.out());
            assertTrue(run.out().contains("The license key is invalid."), run.out());
        }
    }

    @Test
    void anUnreachableLicenseServerStopsTheRun() throws Exception {
        int port;
        // The server is opened and closed only to learn a port, so nothing answers on it when the
        // run tries to connect.
        try (RefusingLicenseServer server = new RefusingLicenseServer(0)) {
            port = server.getPort();
        }
        ConsoleRun run = ConsoleRun.run(emptyConfig(), "-L", "FLOAT:127.0.0.1:" + port, "p.install4j");
        assertEquals(1, run.exitCode());
        assertTrue(run.out().contains("There was an error communicating with the license server."), run.out());
    }

    private Path emptyConfig() throws Exception {
        // Files.writeString returns the path it wrote: a config holding only an empty root
        // element.
        return Files.writeString(dir.resolve("config.xml"), "<config />");
    }
}
