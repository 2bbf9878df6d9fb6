/*
 * Adds a named section to Mach-O files built from templates and checks the result. The first check
 * rewrites a universal stub and inspects every slice with llvm-objdump. The second check expects
 * rewrite to throw MachOFormatException when a single arm64 image has its header area overwritten.
 */
package com.install4j.f.a.macho;

import nativetemplates.MacosTemplates;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Checks the added section with llvm-objdump (Debian package llvm); skipped where it is missing.
 */
class MachOSectionTest {
    @TempDir
    File dir;

    @Test
    void addsSectionToEverySliceBeforeLinkEdit() throws Exception {
        File stub = new File(dir, "JavaApplicationStub");
        Files.write(stub.toPath(), MacosTemplates.createUniversal(false));
        // The callback runs inside rewrite, which writes the changed file back to the same path.
        MachOFile.rewrite(stub, f -> f.addSection("com.install4j", "plist".getBytes(StandardCharsets.US_ASCII)));

        Process process;
        try {
            process = new ProcessBuilder("llvm-objdump", "--macho", "--private-headers", "-s", "--section=com.install4j,com.install4j", "--arch=all", stub.getPath())
                    .redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            // Failing to start the tool marks the check as skipped; the return only lets the
            // compiler see that process is assigned afterwards.
            assumeTrue(false, "llvm-objdump is not installed");
            return;
        }
        // Output is read fully before waiting, so the tool cannot stall on a full output pipe
        // while the check waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, process.exitValue(), output);
        // Splitting on the section header followed by the added bytes, in either of two dump
        // formats, gives one more piece than there are matches; two matches means one section per
        // slice of the universal file. The output is passed as the failure message.
        assertEquals(2, output.split("Contents of \\(com.install4j,com.install4j\\) section\n\\w+\t(70 6c 69 73 74|73696c70 74)").length - 1, output);
        // the new segment comes before __LINKEDIT, whose symbol table moved up by one page
        assertTrue(output.matches("(?s).*segname com.install4j.*segname __LINKEDIT.*symoff 32768.*"), output);
    }

    @Test
    void refusesWhenTheHeaderIsFull() throws Exception {
        byte[] machO = MacosTemplates.createMachO(MacosTemplates.CPU_ARM64, false);
        // Overwrites bytes from offset 600 up to, but not including, 0x3ff0 with 1s before adding
        // a one-byte section.
        java.util.Arrays.fill(machO, 600, 0x3ff0, (byte)1);
        File file = new File(dir, "full");
        Files.write(file.toPath(), machO);
        assertThrows(MachOBuffer.MachOFormatException.class, () -> MachOFile.rewrite(file, f -> f.addSection("com.install4j", new byte[1])));
    }
}
