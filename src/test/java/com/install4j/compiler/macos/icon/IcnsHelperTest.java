/*
 * Builds an icns file from square PNGs of several sizes, reads it back, and checks which icon type
 * each PNG was stored under and the largest size reported for the file.
 */
package com.install4j.compiler.macos.icon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IcnsHelperTest {
    @TempDir
    File dir;

    /**
     * A blank ARGB image, since only its dimensions matter here.
     */
    private File png(int size) throws Exception {
        File file = new File(dir, "icon" + size + ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    @Test
    void writesEachPngUnderItsSizes() throws Exception {
        File icns = new File(dir, "app.icns");
        IcnsHelper.createIcns(icns, List.of(png(16), png(32), png(1024), png(100)));
        List<String> types = IconReader.read(icns).stream().map(icon -> icon.type + (icon.retina ? "@2x" : "")).toList();
        // One entry per PNG in input order, including the 100-pixel image, whose size matches none
        // of the others.
        assertEquals(List.of("icp4", "icp5", "ic11@2x", "ic10@2x"), types);
        assertEquals(1024, IcnsHelper.getMaxIconSize(icns));
    }
}
