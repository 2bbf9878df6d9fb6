/*
 * Builds a small Debian package with DebControlFileWriter and reads it back with the system
 * dpkg-deb tool. build writes the package into the JUnit temp directory, and dpkgDeb runs the tool
 * and returns its output. The tests check the control fields, the maintainer script, file modes,
 * the symlink, the conffiles list and bzip data compression. Each test is skipped when
 * /usr/bin/dpkg-deb is not present.
 */
package com.install4j.archive.deb;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.Logger;
import com.install4j.Install4JApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DebControlFileWriterTest {
    @BeforeAll
    static void launcher() {
        Install4JApplication.getInstance();
    }

    @TempDir
    File dir;

    private static String dpkgDeb(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("dpkg-deb"));
        command.addAll(List.of(args));
        // Error output is merged into standard output, so a failing exit code shows dpkg-deb's
        // complaint as the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot stall on a full pipe while the
        // test waits for it.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private File build(boolean bzip) throws Exception {
        File script = new File(dir, "run.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\necho demo\n");
        // Separate file names let the plain and bzip builds share one temp directory without
        // overwriting each other.
        File deb = new File(dir, bzip ? "demo-bz.deb" : "demo.deb");
        // The bzip flag selects the data archive compression. Version "1.2" and revision "3" must
        // come out as "Version: 1.2-3", and the multi-line description must become an indented
        // continuation block.
        DebControlFileWriter writer = new DebControlFileWriter(new FileOutputStream(deb), new ProgressRange(0, 1), () -> false, Logger.NO_OP_LOGGER, bzip,
                "demo", "1.2", "3", "Demo Inc", "dev@example.com", "misc", "Demo app\nA longer text.\n\nMore.", "all", false, true);
        writer.setDependencies("bash (>= 4.0)");
        writer.setPostInstallScript("#!/bin/sh\necho installed\n");
        // "/opt" without a trailing slash and "/opt/demo/" with one exercise both spellings of a
        // directory entry.
        writer.addEntry(new ArchiveEntry2("/opt", 0755, dir));
        writer.addEntry(new ArchiveEntry2("/opt/demo/", 0755, dir));
        writer.addEntry(new ArchiveEntry2("/opt/demo/run.sh", 0755, script));
        writer.addEntry(new SymlinkArchiveEntry("/opt/demo/run", 0777, "run.sh"));
        // The script file is reused as content. "#!/bin/sh\necho demo\n" is 9 + 1 + 9 + 1 = 20
        // bytes, the size checked in the contents listing.
        writer.addEntry(new ArchiveEntry2("/etc/demo.conf", 0644, script));
        // finish must come after every setter and addEntry call, because the checks below read
        // only the finished file.
        writer.finish();
        return deb;
    }

    @Test
    void dpkgReadsThePackage() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/dpkg-deb").exists(), "dpkg-deb is not installed");
        String path = build(false).getPath();
        String info = dpkgDeb("--info", path);
        assertTrue(info.contains(" Package: demo\n Version: 1.2-3\n Section: misc\n"), info);
        assertTrue(info.contains(" Depends: bash (>= 4.0)\n"), info);
        // dpkg-deb --info indents every control line by one space. Description continuation lines
        // therefore show two spaces, and the empty line in the source text becomes " .".
        assertTrue(info.contains(" Description: Demo app\n  A longer text.\n  .\n  More.\n"), info);
        assertTrue(info.matches("(?s).* postinst\\s.*"), info);
        String contents = dpkgDeb("--contents", path);
        // Mode 0755 prints as -rwxr-xr-x, the owner as 0/0 and the size as 20.
        assertTrue(contents.matches("(?s).*-rwxr-xr-x 0/0 +20 .* \\./opt/demo/run\\.sh\n.*"), contents);
        assertTrue(contents.contains("./opt/demo/run -> run.sh"), contents);
        // The conffiles control member must contain exactly the one /etc path and none of the /opt
        // entries.
        assertEquals("/etc/demo.conf", dpkgDeb("--info", path, "conffiles").trim());
    }

    @Test
    void bzipDataArchive() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/dpkg-deb").exists(), "dpkg-deb is not installed");
        assertTrue(dpkgDeb("--contents", build(true).getPath()).contains("./opt/demo/run.sh"));
    }
}
