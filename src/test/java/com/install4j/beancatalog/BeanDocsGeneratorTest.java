/*
 * Runs BeanDocsGenerator against a temporary source root and output directory, passed through
 * system properties. The first test checks the generated category page, enum page and index in
 * Markdown, and that stale pages are removed. The second checks that a missing source root stops
 * the run with IllegalStateException. The properties are cleared after each test so neither test
 * sees the other's paths.
 */
package com.install4j.beancatalog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class BeanDocsGeneratorTest {
    @TempDir
    Path dir;

    @AfterEach
    void clearProperties() {
        System.clearProperty("beanCatalog.sourceRoot");
        System.clearProperty("beanCatalog.outputDir");
    }

    @Test
    void beanInfosBecomeCategoryPagesEnumsAndIndex() throws Exception {
        Path sources = dir.resolve("src");
        Path misc = Files.createDirectories(sources.resolve("com/install4j/runtime/beans/actions/misc"));
        // Both source files are empty, so the page text asserted below does not come from their
        // content. MissingBeanInfo.java must not stop the run.
        Files.writeString(misc.resolve("SampleActionBeanInfo.java"), "");
        Files.writeString(misc.resolve("MissingBeanInfo.java"), "");
        Path out = dir.resolve("out");
        Files.createDirectories(out.resolve("beans"));
        // A stale page in beans/ must be gone after generation.
        Files.writeString(out.resolve("beans/old-category.md"), "");
        System.setProperty("beanCatalog.sourceRoot", sources.toString());
        System.setProperty("beanCatalog.outputDir", out.toString());

        BeanDocsGenerator.generate();

        // The package path actions/misc becomes the file actions-misc.md with the title "Actions:
        // Misc".
        String page = Files.readString(out.resolve("beans/actions-misc.md"));
        assertTrue(page.startsWith("# Actions: Misc\n"), page);
        // A "|" in a display name is escaped as "\|" so it does not split the Markdown table cell.
        assertTrue(page.contains("### Copy \\| files\n- **Class:** `com.install4j.runtime.beans.actions.misc.SampleActionBeanInfo$SampleAction`\n"
                + "- **Category:** Files\n\nCopies files to the target.\n"), page);
        assertTrue(page.contains("| `mode` — Mode | [Mode](enums.md#mode) | Copying | — | Mode |\n"), page);
        // The condition column shows the property `mode` with the value SAFE; columns without a
        // value show "—".
        assertTrue(page.contains("| `target` — Target | String suffixes=[txt] | Copying | `mode`=SAFE | Target |\n"), page);
        assertTrue(Files.readString(out.resolve("beans/enums.md")).contains("## Mode\n- **Class:** `com.install4j.runtime.beans.actions.misc.SampleActionBeanInfo$Mode`\n\nConstants: `FAST`, `SAFE`\n"));
        assertTrue(Files.readString(out.resolve("bean-index.md")).contains("| Copy \\| files | action | Files | [beans/actions-misc.md](beans/actions-misc.md) |"));
        assertFalse(Files.exists(out.resolve("beans/old-category.md")));
    }

    @Test
    void aMissingSourceRootStopsTheRun() {
        System.setProperty("beanCatalog.sourceRoot", dir.resolve("none").toString());
        System.setProperty("beanCatalog.outputDir", dir.resolve("out").toString());
        // generate is passed as a method reference so assertThrows can catch the exception.
        IllegalStateException e = assertThrows(IllegalStateException.class, BeanDocsGenerator::generate);
        assertTrue(e.getMessage().startsWith("-DbeanCatalog.sourceRoot must point to an existing directory"), e.getMessage());
    }
}
