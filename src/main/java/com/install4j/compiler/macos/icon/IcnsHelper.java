/*
 * Builds icns files from images and reads back their largest icon size, using IconReader.TYPES as
 * the table of element types and sizes. createIcns collects every element in memory first and
 * opens the target only after all images have been read. An unreadable image therefore throws
 * before the target file is touched.
 */
package com.install4j.compiler.macos.icon;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes icns files from square images. Each image is stored as PNG under every element type whose
 * pixel size it has, e.g. a 32x32 image as 32x32 and as 16x16@2x; other sizes are left out.
 */
public class IcnsHelper {

    public static void createIcns(File icnsFile, List<File> sourceFiles) throws IOException {
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(elements);
        for (File sourceFile : sourceFiles) {
            BufferedImage image = ImageIO.read(sourceFile);
            if (image == null) {
                throw new IOException("Could not read image " + sourceFile);
            }
            byte[] png;
            // PNG sources are stored byte for byte, while other formats that ImageIO can read are
            // re-encoded as PNG. The extension check ignores case.
            if (sourceFile.getName().toLowerCase().endsWith(".png")) {
                png = Files.readAllBytes(sourceFile.toPath());
            } else {
                ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
                ImageIO.write(image, "png", pngOut);
                png = pngOut.toByteArray();
            }
            // Only types starting with "ic" are used, and that includes icp4 to icp6. A 64x64
            // image is written as icp6 and as ic12; a 48x48 image matches nothing, and a
            // non-square image is skipped.
            for (IconReader.Icon icon : IconReader.TYPES) {
                if (icon.type.startsWith("ic") && image.getWidth() == image.getHeight() && icon.getPixelSize() == image.getWidth()) {
                    out.write(icon.type.getBytes(StandardCharsets.US_ASCII));
                    // The element length counts its own 8-byte header: the 4-byte type plus this
                    // big-endian int.
                    out.writeInt(8 + png.length);
                    out.write(png);
                }
            }
        }
        try (OutputStream fileOut = Files.newOutputStream(icnsFile.toPath())) {
            DataOutputStream header = new DataOutputStream(fileOut);
            header.write("icns".getBytes(StandardCharsets.US_ASCII));
            // The file length likewise includes its own 8-byte header, so elements.size() alone
            // would be short by 8.
            header.writeInt(8 + elements.size());
            elements.writeTo(fileOut);
        }
    }

    /**
     * The largest icon height in pixels, 0 for none.
     */
    public static int getMaxIconSize(File icnsFile) throws IOException {
        // Retina types count double, so a file holding only ic10 gives 1024.
        return IconReader.read(icnsFile).stream().mapToInt(IconReader.Icon::getPixelSize).max().orElse(0);
    }
}
