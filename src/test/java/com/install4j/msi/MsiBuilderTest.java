/*
 * Builds an MSI from a generated template with MsiBuilder and checks the result by reading the
 * output's compound file with Apache POI. The checks cover the Property table, the message and
 * Binary tables, the embedded executable stream, the summary code page and the MsiUtil helpers for
 * product codes and stream names.
 */
package com.install4j.msi;

import com.install4j.runtime.installer.config.MsiScope;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MsiBuilderTest {

    @TempDir
    File dir;

    @Test
    void wrapsTheExecutableWithTheProductProperties() throws IOException {
        File template = new File(dir, "template.msi");
        // Writes the x64 template that MsiBuilder reads.
        MsiTemplate.write(template, "x64");
        File exe = new File(dir, "setup.exe");
        // The executable is 5000 zero bytes, so both the progress total and the stream size must
        // come out as 5000.
        Files.write(exe.toPath(), new byte[5000]);

        MsiBuilder builder = new MsiBuilder(template, false, false);
        builder.setName("App");
        builder.setManufacturer("Acme");
        // The non-ASCII character checks that the product name survives with code page 1252.
        builder.setProductName("Product ü");
        builder.setApplicationId("1234");
        builder.setVersion("1.0");
        builder.setProductCode("{A}");
        builder.setInstallMode(MsiScope.PER_USER);
        builder.setExecutableFile(exe);
        builder.setCodePage(1252);
        // A second set of messages for the same language returns false, and the table keeps
        // "failed" from the first call.
        assertTrue(builder.addLanguage("en", Map.of(20007, "failed")));
        assertFalse(builder.addLanguage("en", Map.of(20007, "other")));
        long[] progress = {0};
        File msi = new File(dir, "out.msi");
        // The callback adds up the bytes reported, which must equal the size of the executable.
        builder.build(msi, bytes -> progress[0] += bytes);

        assertEquals(5000, progress[0]);
        // Opened read-only, so the checks cannot change the built file.
        try (POIFSFileSystem fileSystem = new POIFSFileSystem(msi, true)) {
            MsiBuilder.Database database = MsiBuilder.Database.read(fileSystem.getRoot());
            Map<Object, Object> properties = new HashMap<>();
            database.getTable("Property").rows.forEach(row -> properties.put(row[0], row[1]));
            assertEquals("Product ü", properties.get("ProductName"));
            // PER_USER install mode is stored as ALLUSERS "2".
            assertEquals("2", properties.get("ALLUSERS"));
            // The upgrade code is derived from the application id and "upgrade", not from the
            // product code.
            assertEquals(MsiUtil.formatGuid(MsiUtil.createProductCode("1234", "upgrade")), properties.get("UpgradeCode"));
            assertArrayEquals(new Object[] {"en", 20007, "failed"}, database.getTable(MsiBuilder.MESSAGE_TABLE).rows.getFirst());
            assertEquals(List.of("installer", 1), List.of(database.getTable("Binary").rows.getFirst()));
            // The Binary row's stream is looked up under its encoded name, and it holds the whole
            // executable.
            DocumentEntry stream = (DocumentEntry)fileSystem.getRoot().getEntry(MsiUtil.encodeStreamName("Binary.installer", false));
            assertEquals(5000, stream.getSize());
        }
    }

    @Test
    void buildsWithoutACodePageKeepingTheTemplateSummaryCodePage() throws Exception {
        File template = new File(dir, "template.msi");
        MsiTemplate.write(template, "x64");
        File exe = new File(dir, "setup.exe");
        Files.write(exe.toPath(), new byte[100]);

        MsiBuilder builder = new MsiBuilder(template, false, false);
        builder.setName("App");
        builder.setManufacturer("Acme");
        builder.setProductName("Product");
        builder.setApplicationId("1234");
        builder.setVersion("1.0");
        builder.setProductCode("{A}");
        builder.setExecutableFile(exe);
        File msi = new File(dir, "out.msi");
        // No code page and no install mode are set, and a null progress callback is accepted.
        builder.build(msi, null);

        try (POIFSFileSystem fileSystem = new POIFSFileSystem(msi, true)) {
            // Without setCodePage the summary information keeps the template's code page, 1252.
            assertEquals(1252, PropertySetFactory.create(fileSystem.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME).getFirstSection().getCodepage());
        }
    }

    @Test
    void productCodesDependOnApplicationAndVersion() {
        // The same inputs give the same code, and a different version gives a different one.
        assertEquals(MsiUtil.createProductCode("a", "1"), MsiUtil.createProductCode("a", "1"));
        assertNotEquals(MsiUtil.createProductCode("a", "1"), MsiUtil.createProductCode("a", "2"));
        // Formatted as 36 uppercase hex digits and dashes inside braces.
        assertTrue(MsiUtil.formatGuid(MsiUtil.createProductCode("a", "1")).matches("\\{[0-9A-F-]{36}}"));
    }

    @Test
    void streamNamesPackPairsOfNameCharacters() {
        // The seven-character name encodes to this fixed five-character string, so any change to
        // the encoding shows up here.
        assertEquals("\u4840\u3f7f\u4164\u422f\u4836", MsiUtil.encodeStreamName("_Tables", true));
    }
}
