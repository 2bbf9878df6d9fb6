/*
 * Produces the PNG tiles and icons of an MSIX package in one assets directory. writeAssets first
 * copies each file from the source directory whose name appears in listAssetFileNames. It then
 * renders only the names still missing, because writeIfAbsent skips existing files. Rendering
 * picks the smallest loaded source that is large enough, or else the largest. It scales that
 * source in halving steps and centers it on a new canvas. writeSquare310Logo and writePngIcons are
 * separate entry points that share the scaling helpers. parseColor turns the background setting
 * into a Color, or into null for transparency.
 */
package com.install4j.msix;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Generates the MSIX tile and icon assets (150x150, 44x44 and 310x150 plus the target-size,
 * scale-factor and altform variants). Files present in a configured asset directory are copied
 * as provided, missing ones are rendered from whatever source bitmaps exist.
 */
public class AssetGenerator {

    /**
     * Square pixel sizes for the targetsize variants. writeAssets renders them without padding and
     * only for the 44x44 logo, and writePngIcons reuses them.
     */
    public static final int[] TARGET_SIZES = {16, 24, 32, 48, 256};

    public static final String SQUARE310_FILE_NAME = "Square310x310Logo.scale-100.png";

    private static final int SQUARE310_SIZE = 310;

    /**
     * Percentages applied to each base size. For example, the 310x150 tile at 125 percent becomes
     * 387x187, because integer division truncates 387.5 and 187.5.
     */
    private static final int[] SCALE_FACTORS = {100, 125, 150, 200, 400};

    /**
     * Fraction of the target kept free: renderLogo fits the source within 90 percent of the width
     * and height.
     */
    private static final double PADDING = 0.1;

    /**
     * Each scale and targetsize variant is also written once per suffix, rendered with the same
     * arguments as the plain variant.
     */
    private static final String[] ALTFORM_SUFFIXES = {"_altform-unplated", "_altform-lightunplated"};

    public void writeAssets(File assetSourceDir, List<File> assetFiles, String background,
                            File assetsDir) throws IOException {
        // isDirectory is checked first so that mkdirs returning false for an already existing
        // directory is not treated as a failure.
        if (!assetsDir.isDirectory() && !assetsDir.mkdirs()) {
            throw new IOException("Could not create asset directory " + assetsDir);
        }
        // Copying happens before rendering so the isFile checks in writeIfAbsent find these files
        // and keep them. Files whose names are not in listAssetFileNames are ignored.
        if (assetSourceDir != null && assetSourceDir.isDirectory()) {
            for (String fileName : listAssetFileNames()) {
                File source = new File(assetSourceDir, fileName);
                if (source.isFile()) {
                    Files.copy(source.toPath(), new File(assetsDir, fileName).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Unreadable files are dropped here, so sources may be empty. In that case every rendered
        // asset becomes a plain canvas.
        List<BufferedImage> sources = loadImages(assetFiles);
        Color backgroundColor = parseColor(background);
        for (AssetSize assetSize : AssetSize.values()) {
            // Strips the .png extension so variant qualifiers can be inserted before it, as in
            // Square44x44Logo.scale-200.png.
            String base = assetSize.fileName.substring(0, assetSize.fileName.length() - ".png".length());
            writeIfAbsent(new File(assetsDir, assetSize.fileName),
                    composeLazily(sources, assetSize.width, assetSize.height, PADDING, backgroundColor));
            for (int percent : SCALE_FACTORS) {
                int scaledWidth = Math.max(1, assetSize.width * percent / 100);
                int scaledHeight = Math.max(1, assetSize.height * percent / 100);
                writeIfAbsent(new File(assetsDir, base + ".scale-" + percent + ".png"),
                        composeLazily(sources, scaledWidth, scaledHeight, PADDING, backgroundColor));
                for (String suffix : ALTFORM_SUFFIXES) {
                    writeIfAbsent(new File(assetsDir, base + ".scale-" + percent + suffix + ".png"),
                            composeLazily(sources, scaledWidth, scaledHeight, PADDING, backgroundColor));
                }
            }
            // Only the 44x44 logo gets targetsize variants, and they use zero padding so the image
            // fills the whole square.
            if (assetSize == AssetSize.SQUARE44) {
                for (int targetSize : TARGET_SIZES) {
                    writeIfAbsent(new File(assetsDir, base + ".targetsize-" + targetSize + ".png"),
                            composeLazily(sources, targetSize, targetSize, 0.0, backgroundColor));
                    for (String suffix : ALTFORM_SUFFIXES) {
                        writeIfAbsent(new File(assetsDir, base + ".targetsize-" + targetSize + suffix + ".png"),
                                composeLazily(sources, targetSize, targetSize, 0.0, backgroundColor));
                    }
                }
            }
        }
    }

    /**
     * Returns a deferred renderer, so no image is composed for files that writeIfAbsent skips.
     * With no sources it yields a blank canvas, filled with the background color unless that color
     * is null. Otherwise it renders the best matching source.
     */
    private static ImageSupplier composeLazily(List<BufferedImage> sources, int width, int height,
                                               final double padding, final Color background) {
        return () -> {
            if (sources.isEmpty()) {
                return createCanvas(width, height, background);
            }
            return renderLogo(pickBestImage(sources, width, height, padding), width, height,
                    null, padding);
        };
    }

    /**
     * Renders the source image into a Square310x310Logo.scale-100.png file, scaled down to fit if
     * necessary and centered on the background color. A 310x310 source is copied unchanged when the
     * background is transparent. An existing target file is left alone.
     */
    public void writeSquare310Logo(File assetFile, File assetsDir, String background) throws IOException {
        if (!assetsDir.isDirectory() && !assetsDir.mkdirs()) {
            throw new IOException("Could not create asset directory " + assetsDir);
        }
        File targetFile = new File(assetsDir, SQUARE310_FILE_NAME);
        if (targetFile.isFile()) {
            // Files already present in the asset directory take precedence
            return;
        }
        // ImageIO.read returns null for a format it cannot decode, and then nothing is written. An
        // unreadable or missing file makes it throw IOException instead.
        BufferedImage source = ImageIO.read(assetFile);
        if (source == null) {
            return;
        }
        Color backgroundColor = parseColor(background);
        // A byte copy is possible only with a transparent background and an exact 310x310 source.
        // Any color needs the background painted, and any other size needs rescaling.
        if (backgroundColor == null && source.getWidth() == SQUARE310_SIZE && source.getHeight() == SQUARE310_SIZE) {
            Files.copy(assetFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        ImageIO.write(renderSquareIcon(source, SQUARE310_SIZE, backgroundColor), "png", targetFile);
    }

    /**
     * Unlike renderLogo, this never enlarges: the factor is capped at 1.0 and there is no padding.
     * A 620x400 source gives factor 0.5 and is drawn at 310x200, with its top edge at (310 - 200)
     * / 2 = 55.
     */
    private static BufferedImage renderSquareIcon(BufferedImage source, int size, Color background) {
        BufferedImage canvas = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = canvas.createGraphics();
        try {
            applyRenderingHints(g2);
            if (background != null) {
                g2.setColor(background);
                g2.fillRect(0, 0, size, size);
            }
            double factor = Math.min(1.0, Math.min(size / (double) source.getWidth(),
                    size / (double) source.getHeight()));
            int drawWidth = Math.max(1, (int) Math.round(source.getWidth() * factor));
            int drawHeight = Math.max(1, (int) Math.round(source.getHeight() * factor));
            BufferedImage scaled = factor < 1.0 ? scaleImage(source, drawWidth, drawHeight) : source;
            // SrcOver blends the source's alpha over the painted background instead of replacing
            // the background pixels.
            g2.setComposite(AlphaComposite.SrcOver);
            g2.drawImage(scaled, (size - drawWidth) / 2, (size - drawHeight) / 2, null);
        } finally {
            g2.dispose();
        }
        return canvas;
    }

    /**
     * Must list exactly the names writeAssets produces, since the copy step copies only these
     * names; the 310x310 logo comes first. Each of the three sizes gives 1 + 5 x 3 = 16 names, and
     * the 44x44 logo adds 5 x 3 targetsize names. The list therefore has 48 + 15 + 1 = 64 entries.
     */
    public static List<String> listAssetFileNames() {
        List<String> result = new ArrayList<>();
        result.add(SQUARE310_FILE_NAME);
        for (AssetSize assetSize : AssetSize.values()) {
            String base = assetSize.fileName.substring(0, assetSize.fileName.length() - ".png".length());
            result.add(assetSize.fileName);
            for (int percent : SCALE_FACTORS) {
                result.add(base + ".scale-" + percent + ".png");
                for (String suffix : ALTFORM_SUFFIXES) {
                    result.add(base + ".scale-" + percent + suffix + ".png");
                }
            }
            if (assetSize == AssetSize.SQUARE44) {
                for (int targetSize : TARGET_SIZES) {
                    result.add(base + ".targetsize-" + targetSize + ".png");
                    for (String suffix : ALTFORM_SUFFIXES) {
                        result.add(base + ".targetsize-" + targetSize + suffix + ".png");
                    }
                }
            }
        }
        return result;
    }

    /**
     * The supplier is invoked only when the file is missing, so skipped files cost no rendering.
     * Exceptions from rendering or writing propagate to the caller.
     */
    private static void writeIfAbsent(File targetFile, ImageSupplier supplier) throws IOException {
        if (targetFile.isFile()) {
            // Assets copied from the asset directory take precedence
            return;
        }
        BufferedImage image = supplier.get();
        ImageIO.write(image, "png", targetFile);
    }

    /**
     * Writes target-size variants rendered from the provided source images plus a 256x256 image
     * named after the prefix. Returns false if no source image could be read.
     */
    public boolean writePngIcons(List<File> assetFiles, File assetsDir, String prefix) throws IOException {
        // Returns before touching the directory, so no folder is created when no source loads.
        List<BufferedImage> sources = loadImages(assetFiles);
        if (sources.isEmpty()) {
            return false;
        }
        if (!assetsDir.isDirectory() && !assetsDir.mkdirs()) {
            throw new IOException("Could not create asset directory " + assetsDir);
        }
        // Unlike writeAssets, these files are overwritten if present, and they are drawn without
        // padding or background.
        for (int targetSize : TARGET_SIZES) {
            BufferedImage image = renderLogo(pickBestImage(sources, targetSize, targetSize, 0.0),
                    targetSize, targetSize, null, 0.0);
            ImageIO.write(image, "png", new File(assetsDir, prefix + ".targetsize-" + targetSize + ".png"));
        }
        BufferedImage icon = renderLogo(pickBestImage(sources, 256, 256, 0.0), 256, 256, null, 0.0);
        ImageIO.write(icon, "png", new File(assetsDir, prefix + ".png"));
        return true;
    }

    /**
     * Skips null entries, non-files and files ImageIO cannot decode or read, keeping the input
     * order. A null list gives an empty result.
     */
    private List<BufferedImage> loadImages(List<File> imageFiles) {
        List<BufferedImage> result = new ArrayList<>();
        if (imageFiles == null) {
            return result;
        }
        for (File imageFile : imageFiles) {
            if (imageFile == null || !imageFile.isFile()) {
                continue;
            }
            try {
                BufferedImage image = ImageIO.read(imageFile);
                if (image != null) {
                    result.add(image);
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Returns the smallest source whose longer side reaches the required size, or else the largest
     * source. For a 150x150 target with padding 0.1 the required size is 135, so from sources of
     * 64, 128 and 512 pixels the 512 one wins. For 44x44 the required size is 39, which gives the
     * 64 one. Ties keep the earlier source, and an empty list returns null, so callers check for
     * sources first.
     */
    private static BufferedImage pickBestImage(List<BufferedImage> sources, int targetW, int targetH,
                                               double padding) {
        int requiredSize = (int) (Math.max(targetW, targetH) * (1.0 - padding));
        BufferedImage fittingImage = null;
        BufferedImage largestImage = null;
        for (BufferedImage source : sources) {
            int sourceSize = Math.max(source.getWidth(), source.getHeight());
            if (largestImage == null || sourceSize > Math.max(largestImage.getWidth(), largestImage.getHeight())) {
                largestImage = source;
            }
            if (sourceSize >= requiredSize && (fittingImage == null
                    || sourceSize < Math.max(fittingImage.getWidth(), fittingImage.getHeight()))) {
                fittingImage = source;
            }
        }
        return fittingImage != null ? fittingImage : largestImage;
    }

    /**
     * Scales the source up or down to fit the padded target and centers it. With padding 0.1, a
     * 512x512 source on the 310x150 tile gets factor min(279/512, 135/512). It is drawn at 135x135
     * and placed at x = 87, y = 7.
     */
    private static BufferedImage renderLogo(BufferedImage source, int targetW, int targetH, Color background,
                                            double padding) {
        BufferedImage canvas = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = canvas.createGraphics();
        try {
            applyRenderingHints(g2);
            if (background != null) {
                g2.setColor(background);
                g2.fillRect(0, 0, targetW, targetH);
            }
            double factor = Math.min((double) (int) (targetW * (1.0 - padding)) / source.getWidth(),
                    (double) (int) (targetH * (1.0 - padding)) / source.getHeight());
            int drawWidth = Math.max(1, (int) Math.round(source.getWidth() * factor));
            int drawHeight = Math.max(1, (int) Math.round(source.getHeight() * factor));
            BufferedImage scaled = scaleImage(source, drawWidth, drawHeight);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.drawImage(scaled, (targetW - drawWidth) / 2, (targetH - drawHeight) / 2, null);
        } finally {
            g2.dispose();
        }
        return canvas;
    }

    /**
     * Downscales in halving steps while both dimensions are more than twice the target, then does
     * one final resize. From 512x512 to 44x44 the steps are 256, 128 and 64, followed by 64 to 44.
     * Upscaling goes straight to the final resize.
     */
    private static BufferedImage scaleImage(BufferedImage source, int width, int height) {
        int widthSource = source.getWidth();
        int heightSource = source.getHeight();
        if (widthSource == width && heightSource == height) {
            return source;
        }
        BufferedImage intermediateImage = source;
        int widthIntermediate = widthSource;
        int heightIntermediate = heightSource;
        while (widthIntermediate > width * 2 && heightIntermediate > height * 2) {
            // Math.max keeps a halving step from dropping below the target size.
            widthIntermediate = Math.max(width, widthIntermediate / 2);
            heightIntermediate = Math.max(height, heightIntermediate / 2);
            intermediateImage = resizeImage(intermediateImage, widthIntermediate, heightIntermediate);
        }
        if (widthIntermediate == width && heightIntermediate == height) {
            return intermediateImage;
        }
        return resizeImage(intermediateImage, width, height);
    }

    /**
     * Draws the whole source stretched into a new ARGB canvas of the given size.
     */
    private static BufferedImage resizeImage(BufferedImage source, int width, int height) {
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = canvas.createGraphics();
        try {
            applyRenderingHints(g2);
            g2.drawImage(source, 0, 0, width, height, null);
        } finally {
            g2.dispose();
        }
        return canvas;
    }

    /**
     * Every drawing path here calls this, so resizing and compositing share bicubic interpolation,
     * quality rendering and antialiasing.
     */
    private static void applyRenderingHints(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * A new ARGB canvas starts fully transparent, so a null background simply returns it
     * unpainted.
     */
    private static BufferedImage createCanvas(int width, int height, Color background) {
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (background == null) {
            return canvas;
        }
        Graphics2D g2 = canvas.createGraphics();
        try {
            g2.setColor(background);
            g2.fillRect(0, 0, width, height);
        } finally {
            g2.dispose();
        }
        return canvas;
    }

    /**
     * Parses the tile background color setting. Besides hex RGB colors (#rrggbb, #rgb) and named
     * colors ("Green", "DarkRed") the keyword "transparent" disables the background. A missing or
     * unparsable value falls back to dark gray.
     */
    static Color parseColor(String value) {
        // A null value gets the dark gray default here. Blank or unknown text reaches the same
        // default through the failed lookups below.
        if (value == null) {
            return new Color(0x2d, 0x2d, 0x2d);
        }
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("transparent")) {
            return null;
        }
        // The length check uses the trimmed text: 7 characters are read as #rrggbb and 4 as #rgb.
        // Any other hex length, or non-hex text, falls through to the name lookup.
        if (trimmed.startsWith("#")) {
            try {
                int rgb = Integer.parseInt(trimmed.substring(1), 16);
                if (trimmed.length() == 7) {
                    return new Color(rgb);
                }
                if (trimmed.length() == 4) {
                    // Each shorthand digit is doubled, so #abc gives the channels 0xaa, 0xbb and
                    // 0xcc.
                    int r = (rgb >> 8) & 0xf;
                    int g = (rgb >> 4) & 0xf;
                    int b = rgb & 0xf;
                    return new Color((r << 4) | r, (g << 4) | g, (b << 4) | b);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Tries the constant-style name first, so light gray or light-gray becomes LIGHT_GRAY. It
        // then tries the text exactly as typed, such as lightGray.
        Color namedColor = lookupNamedColor(trimmed.replace(' ', '_').replace('-', '_').toUpperCase(Locale.ROOT));
        if (namedColor == null) {
            namedColor = lookupNamedColor(trimmed);
        }
        return namedColor != null ? namedColor : new Color(0x2d, 0x2d, 0x2d);
    }

    /**
     * Reads a public static field of java.awt.Color by name. A missing field yields null.
     */
    private static Color lookupNamedColor(String name) {
        try {
            return (Color) Color.class.getField(name).get(null);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /**
     * Like Supplier but allowed to throw IOException, so rendering failures propagate out of
     * writeIfAbsent.
     */
    @FunctionalInterface
    private interface ImageSupplier {
        BufferedImage get() throws IOException;
    }

    /**
     * Base file names and pixel sizes. writeAssets and listAssetFileNames both iterate values() in
     * declaration order.
     */
    private enum AssetSize {
        SQUARE150("Square150x150Logo.png", 150, 150),
        SQUARE44("Square44x44Logo.png", 44, 44),
        WIDE("Wide310x150Logo.png", 310, 150);

        public final String fileName;
        public final int width;
        public final int height;

        AssetSize(String fileName, int width, int height) {
            this.fileName = fileName;
            this.width = width;
            this.height = height;
        }
    }
}
