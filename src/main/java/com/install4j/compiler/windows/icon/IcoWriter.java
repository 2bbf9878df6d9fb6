/*
 * Reads each image with ImageIO, scales it down when a side exceeds 256 and re-encodes it as PNG
 * in memory. It then writes the ICO layout: a 6-byte header, one 16-byte directory entry per
 * image, and the PNG data in the same order. All numbers are written little-endian through
 * writeShort and writeInt. An unreadable file ends the call with an IOException before the icon
 * file is opened.
 */
package com.install4j.compiler.windows.icon;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes a Windows icon file with one PNG-compressed image per source image. Images larger than
 * 256 pixels are scaled down to fit 256x256.
 */
public class IcoWriter {

    private static final int MAX_SIZE = 256;

    public static void write(File icoFile, List<File> imageFiles) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        List<byte[]> pngData = new ArrayList<>();
        for (File imageFile : imageFiles) {
            BufferedImage image = ImageIO.read(imageFile);
            if (image == null) {
                // ImageIO.read returns null when no reader knows the format.
                throw new IOException("File " + imageFile + " is not a valid image file.");
            }
            image = fitToMaxSize(image);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            images.add(image);
            pngData.add(out.toByteArray());
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(icoFile))) {
            // Header: reserved 0, type 1 for an icon, then the number of images.
            writeShort(out, 0);
            writeShort(out, 1);
            writeShort(out, images.size());
            // Image data starts after the header and the directory: with 3 images at 6 + 48 = 54.
            // Each later entry's offset moves on by the length of the PNG before it.
            int offset = 6 + 16 * images.size();
            for (int i = 0; i < images.size(); i++) {
                BufferedImage image = images.get(i);
                // 256 does not fit into the size bytes and is written as 0
                out.writeByte(image.getWidth() & 0xff);
                out.writeByte(image.getHeight() & 0xff);
                // No palette colours and one reserved byte, then one colour plane and 32 bits per
                // pixel.
                out.writeByte(0);
                out.writeByte(0);
                writeShort(out, 1);
                writeShort(out, 32);
                writeInt(out, pngData.get(i).length);
                writeInt(out, offset);
                offset += pngData.get(i).length;
            }
            for (byte[] data : pngData) {
                out.write(data);
            }
        }
    }

    private static BufferedImage fitToMaxSize(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= MAX_SIZE && height <= MAX_SIZE) {
            return image;
        }
        double factor = Math.min(MAX_SIZE / (double)width, MAX_SIZE / (double)height);
        // Math.max keeps each side at least 1 pixel. A 10000x10 image gets factor 0.0256, and its
        // height would round to 0. A 512x300 image gets factor 0.5 and becomes 256x150.
        int scaledWidth = Math.max(1, (int)Math.round(width * factor));
        int scaledHeight = Math.max(1, (int)Math.round(height * factor));
        BufferedImage scaled = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = scaled.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(image, 0, 0, scaledWidth, scaledHeight, null);
        } finally {
            g2.dispose();
        }
        return scaled;
    }

    /**
     * DataOutputStream writes big-endian, so the low byte is written first by hand. writeInt
     * writes the low 16 bits first, then the high 16 bits.
     */
    private static void writeShort(DataOutputStream out, int value) throws IOException {
        out.writeByte(value & 0xff);
        out.writeByte((value >>> 8) & 0xff);
    }

    private static void writeInt(DataOutputStream out, int value) throws IOException {
        writeShort(out, value);
        writeShort(out, value >>> 16);
    }
}
