/*
 * Checks that AssetGenerator writes the full set of MSIX assets. It copies a provided asset as it
 * is and renders the other assets from the logo at the listed sizes. It also checks parseColor,
 * which turns background color text into a color, gives null for transparent and falls back to
 * dark gray for text it cannot read.
 */
package com.install4j.msix;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class AssetGeneratorTest {

    @TempDir
    File dir;

    @Test
    void rendersMissingAssetsAndCopiesProvidedOnes() throws IOException {
        File source = new File(dir, "source");
        source.mkdirs();
        // A provided 5x5 asset under a name from the asset list; it is too small to be a
        // rendering, so its size shows whether it was copied.
        image(new File(source, "Square44x44Logo.targetsize-16.png"), 5, 5);
        // A 620x620 source logo for the rendered assets.
        File logo = image(new File(dir, "logo.png"), 620, 620);
        File assets = new File(dir, "assets");

        new AssetGenerator().writeAssets(source, List.of(logo), "transparent", assets);

        // Every listed asset except the 310x310 logo is written.
        assertEquals(AssetGenerator.listAssetFileNames().size() - 1, assets.list().length, "all but the 310x310 logo");
        // Still 5 pixels wide, so the provided file was copied rather than rendered again.
        assertEquals(5, ImageIO.read(new File(assets, "Square44x44Logo.targetsize-16.png")).getWidth());
        BufferedImage wide = ImageIO.read(new File(assets, "Wide310x150Logo.scale-125.png"));
        // 310 × 1.25 = 387.5 and 150 × 1.25 = 187.5, and the expected 387 and 187 show that the
        // sizes are rounded down.
        assertEquals(387, wide.getWidth());
        assertEquals(187, wide.getHeight());
    }

    @Test
    void backgroundColorsFallBackToDarkGray() {
        // "Transparent" is matched regardless of case and gives null, meaning no background.
        assertNull(AssetGenerator.parseColor("Transparent"));
        // Three-digit hex is expanded, so #f80 becomes ff8800; the mask drops the alpha byte.
        assertEquals(0xff8800, AssetGenerator.parseColor("#f80").getRGB() & 0xffffff);
        // A five-digit value cannot be read and falls back to dark gray 2d2d2d.
        assertEquals(0x2d2d2d, AssetGenerator.parseColor("#12345").getRGB() & 0xffffff);
    }

    private static File image(File file, int width, int height) throws IOException {
        // A blank ARGB image of the given size, written as PNG; only its size matters to the
        // tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }
}
