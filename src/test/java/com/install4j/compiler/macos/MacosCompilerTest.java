/*
 * Checks that MacosCompiler.matchesFileFilter honours the macOS code-signing excluded directories
 * for files under an external root inside an app bundle.
 */
package com.install4j.compiler.macos;

import com.install4j.compiler.MediaBuilder;
import com.install4j.config.ProjectConfig;
import com.install4j.archive.ArchiveEntry2;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MacosCompilerTest {
    @Test
    void anExcludedDirectoryOfAnExternalRootInTheBundleIsNotSigned() throws Exception {
        ProjectConfig project = ProjectConfig.createRootElement();
        project.getTemplates().getCodeSigning().setMacExcludedDirs(List.of("lib/native"));
        MediaBuilder context = new MediaBuilder(project, null, null, null, null);
        String installBase = "hello.app/Contents/Resources/app/";
        List<String> names = List.of("*.dylib");
        // Both entries match the *.dylib pattern, but only the one under lib/native is rejected;
        // that is the excluded directory taken relative to the .i4j_external_r1 root, while
        // lib/a.dylib in the same root is accepted.
        assertFalse(MacosCompiler.matchesFileFilter(context, installBase, names, new ArchiveEntry2(installBase + ".i4j_external_r1/lib/native/a.dylib", 0644, new File("a.dylib"))));
        assertTrue(MacosCompiler.matchesFileFilter(context, installBase, names, new ArchiveEntry2(installBase + ".i4j_external_r1/lib/a.dylib", 0644, new File("a.dylib"))));
    }
}
