/*
 * Packs a PNG and its higher-resolution siblings into one multi-page TIFF, base image first, for
 * use as a multi-resolution image. The single method finds the siblings by file name, takes the
 * first ImageIO TIFF writer, then writes each image as a page of one write sequence, checking that
 * each variant is exactly its scale times the base size.
 */
package com.install4j.image.multires

import com.install4j.launcher2.BuildException
import java.io.File
import java.nio.file.Files
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

object MultiResTiffWriter {
    private const val PNG_EXTENSION = "png"

    /**
     * Combines a PNG with its "@2x" to "@16x" variants next to it into one TIFF in [tempDir].
     * Returns [sourceFile] unchanged if it is no PNG file or has no such variants.
     */
    fun writeMultiResolutionTiff(sourceFile: File, tempDir: File): File {
        if (sourceFile.extension != PNG_EXTENSION || !sourceFile.isFile) return sourceFile
        val parentFile = sourceFile.absoluteFile.parentFile
        // Every integer scale from 2 through 16 is tried, in ascending order, so an @3x file
        // counts too and missing scales are simply skipped.
        val higherRes = (2..16).mapNotNull { scale ->
            val f = File(parentFile, "${sourceFile.nameWithoutExtension}@${scale}x.$PNG_EXTENSION")
            if (f.isFile) scale to f else null
        }
        if (higherRes.isEmpty()) return sourceFile
        // The TIFF goes to a new temp file; the caller receives its path and owns the file.
        val tempFile = File.createTempFile("hires", ".tiff", tempDir)
        val iterator = ImageIO.getImageWritersByFormatName("TIFF")
        if (!iterator.hasNext()) throw IllegalStateException("No TIFF writer found.")
        val writer = iterator.next()
        try {
            Files.newOutputStream(tempFile.toPath()).use { fileStream -> ImageIO.createImageOutputStream(fileStream).use { outputStream ->
                writer.output = outputStream
                val writeParam = writer.defaultWriteParam
                // LZW compression is requested only when the writer supports compression;
                // otherwise the defaults apply.
                if (writeParam.canWriteCompressed()) {
                    writeParam.compressionMode = ImageWriteParam.MODE_EXPLICIT
                    writeParam.compressionType = "LZW"
                }
                writer.prepareWriteSequence(null)
                val baseImage = ImageIO.read(sourceFile) ?: throw BuildException("Could not read source image $sourceFile")
                writer.writeToSequence(IIOImage(baseImage, null, null), writeParam)
                for ((scale, highResFile) in higherRes) {
                    val highResImage = ImageIO.read(highResFile) ?: throw BuildException("Could not read source image $highResFile")
                    // For a 32x32 base, an @2x file must be 64x64 and an @3x file 96x96; any other
                    // size aborts the build with this message.
                    if (highResImage.width != baseImage.width * scale || highResImage.height != baseImage.height * scale) throw BuildException("Image $highResFile has wrong dimensions: ${highResImage.width}x${highResImage.height} instead of ${baseImage.width * scale}x${baseImage.height * scale}")
                    writer.writeToSequence(IIOImage(highResImage, null, null), writeParam)
                }
                writer.endWriteSequence()
            } }
        } finally {
            // Disposing in finally releases the writer even when a read or dimension check throws.
            writer.dispose()
        }
        return tempFile
    }
}
