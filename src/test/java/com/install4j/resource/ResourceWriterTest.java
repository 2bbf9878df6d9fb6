/*
 * Writes icons, version info, a console flag and a manifest into freshly generated launcher
 * executables, then parses the PE bytes by hand to check the result. readResources follows the
 * resource data directory into the last section and walks the three-level resource tree, so both
 * tests rely on the resource section being the final section. Each executable is reopened only
 * after write() has finished, so what gets parsed is the bytes on disk.
 */
package com.install4j.resource;

import com.install4j.compiler.windows.icon.IcoWriter;
import nativetemplates.WindowsTemplates;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class ResourceWriterTest {

    @TempDir
    File dir;

    @Test
    void iconsAndVersionInfoLandInTheResourceDirectory() throws IOException {
        File ico = new File(dir, "app.ico");
        IcoWriter.write(ico, List.of(png(16), png(300)));
        VersionInfo info = new VersionInfo();
        info.setCompanyName("Acme");
        info.setFileVersion("1.2.3.4");
        info.setProductVersion("5.6");

        File exe = template(WindowsTemplates.MACHINE_AMD64);
        try (RandomAccessFile file = new RandomAccessFile(exe, "rw")) {
            ResourceWriter writer = new ResourceWriter(file);
            writer.addSplashFile(ico);
            writer.setVersionInfo(info);
            writer.setConsoleMode(true);
            writer.write();
        }

        ByteBuffer pe = ByteBuffer.wrap(Files.readAllBytes(exe.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, byte[]> resources = readResources(pe);
        // Types 3, 14 and 16 are the Windows icon, icon group and version resource types.
        assertEquals(List.of(3, 14, 16), resources.keySet().stream().sorted().toList());
        // An icon group header is three 16-bit values (reserved, type, count), so offset 4 holds
        // the image count.
        assertEquals(2, ByteBuffer.wrap(resources.get(14)).order(ByteOrder.LITTLE_ENDIAN).getShort(4));
        String versionText = new String(resources.get(16), StandardCharsets.UTF_16LE);
        // Version strings are UTF-16LE. After the six header bytes, the 11-character key and its
        // terminator end at byte 30, so one more zero character pads to the 32-bit boundary, which
        // gives the double NUL.
        assertTrue(versionText.contains("CompanyName\0\0Acme"), versionText);
        // Offset 0x3c holds the PE header offset, and adding 24 skips the signature and file
        // header. Offset 68 of the optional header is the subsystem, where 3 means console.
        assertEquals(3, pe.getShort(pe.getInt(0x3c) + 24 + 68), "console subsystem");
        // An ICO directory stores each dimension in one byte, so the 300-pixel image is expected
        // to read back as 256.
        assertEquals(256, new IconFile(ico).getIcons()[1].getWidth());
    }

    @Test
    void aResourceSectionThatIsLastIsReplaced() throws IOException {
        File exe = template(WindowsTemplates.MACHINE_X86);
        for (int i = 0; i < 2; i++) {
            try (RandomAccessFile file = new RandomAccessFile(exe, "rw")) {
                ResourceWriter writer = new ResourceWriter(file);
                writer.setManifest(new byte[100 + 1000 * i]);
                writer.write();
            }
        }
        ByteBuffer pe = ByteBuffer.wrap(Files.readAllBytes(exe.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Two sections after two writes means the second pass replaced the resource section
        // instead of adding a third.
        assertEquals(2, pe.getShort(pe.getInt(0x3c) + 6));
        assertEquals(1100, readResources(pe).get(24).length);
    }

    @Test
    void iconFileRejectsOtherFiles() {
        assertThrows(IOException.class, () -> new IconFile(png(16)));
    }

    private File png(int size) throws IOException {
        File file = new File(dir, size + ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    private File template(int machine) throws IOException {
        File exe = new File(dir, "launcher.exe");
        Files.write(exe.toPath(), WindowsTemplates.createExecutable(machine, false));
        return exe;
    }

    /**
     * The data of the first id and language of each resource type.
     */
    private static Map<Integer, byte[]> readResources(ByteBuffer pe) {
        int optionalHeader = pe.getInt(0x3c) + 24;
        // Magic 0x20b marks a 64-bit optional header, whose data directories start at 112 instead
        // of 96. The resource directory is entry 2, 16 bytes further on.
        int rva = pe.getInt(optionalHeader + (pe.getShort(optionalHeader) == 0x20b ? 112 : 96) + 16);
        // The section table follows the optional header, whose size sits at file header offset 16.
        // Entries are 40 bytes each, so this points at the last section.
        int section = optionalHeader + pe.getShort(pe.getInt(0x3c) + 20) + 40 * (pe.getShort(pe.getInt(0x3c) + 6) - 1);
        // Raw data pointer minus virtual address turns an RVA inside that section into a file
        // offset.
        int base = pe.getInt(section + 20) - pe.getInt(section + 12);
        int root = rva + base;
        Map<Integer, byte[]> result = new HashMap<>();
        for (int i = 0; i < pe.getShort(root + 14); i++) {
            // The high bit marks a subdirectory; the remaining bits are an offset from the
            // resource root.
            int ids = root + (pe.getInt(root + 20 + 8 * i) & 0x7fffffff);
            int languages = root + (pe.getInt(ids + 20) & 0x7fffffff);
            int entry = root + pe.getInt(languages + 20);
            byte[] data = new byte[pe.getInt(entry + 4)];
            pe.get(pe.getInt(entry) + base, data);
            result.put(pe.getInt(root + 16 + 8 * i), data);
        }
        return result;
    }
}
