/*
 * Checks that a progress monitor from CompilerProgress, switched into buffering and straight back
 * out before it has printed anything, still writes the next info message to standard output.
 */
package com.install4j.compiler.build;

import com.install4j.launcher.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CompilerProgressTest {
    @Test
    void bufferingSwitchedOffBeforeAnyMessageLetsTheNextOnesThrough() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CompilerProgress.ThrottledProgressMonitor monitor = (CompilerProgress.ThrottledProgressMonitor) new CompilerProgress(Logger.CONSOLE_LOGGER, false).createMonitor(0, 1);
            // Switching buffering on is expected to return true, and switching it back off to
            // return false.
            assertTrue(monitor.setBuffering(true));
            assertFalse(monitor.setBuffering(false));
            monitor.info("Moving media files");
        } finally {
            // Standard output is restored in finally so a failed assertion cannot leave later
            // tests writing into the buffer.
            System.setOut(out);
        }
        assertEquals("Moving media files", printed.toString().trim());
    }
}
