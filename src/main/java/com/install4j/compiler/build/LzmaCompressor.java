/*
 * Compresses one file with LZMA into a self-describing stream. The stream holds the encoder's
 * coder-properties header, then the uncompressed length as 8 little-endian bytes, then the
 * compressed data with no end marker. configureEncoder picks the match algorithm from the
 * compression level and reads dictionary size and fast-byte count from builder properties. An
 * optional progress callback reports scaled progress and aborts the encode when the builder is
 * cancelled, which surfaces as InterruptedException.
 */
package com.install4j.compiler.build;

import SevenZip.Compression.LZMA.Encoder;
import SevenZip.ICodeProgress;

import com.welneria.internal.util.ProgressRange;
import com.install4j.compiler.MediaBuilder;
import com.install4j.launcher.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LzmaCompressor {
    public static void compress(File inFile, File outFile, ProgressRange progressRange, Logger logger, MediaBuilder mediaBuilder, int compressionLevel) throws IOException, InterruptedException {
        final long inputSize = inFile.length();

        InputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
        OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));

        Encoder encoder = new Encoder();
        configureEncoder(mediaBuilder, encoder, compressionLevel);

        encoder.WriteCoderProperties(outStream);
        long fileSize;
        fileSize = inFile.length();
        for (int i = 0; i < 8; i++)
            outStream.write((int)(fileSize >> (8 * i)));

        ICodeProgress progress = null;
        if (progressRange != null) {
            progress = new ICodeProgress() {
                // Starting at -1 guarantees the first callback always passes the 0.01 threshold
                // and reports.
                private float lastProgress = -1;

                @Override
                public void SetProgress(long inSize, long outSize) {
                    if (mediaBuilder.isCanceled()) {
                        throw new ProgressCancelledException();
                    }

                    // The fraction of input consumed is mapped into the caller's range, and
                    // progress is forwarded only after it has advanced by at least 0.01, which
                    // limits logger calls.
                    float relateProgress = progressRange.scale(inSize / (float)inputSize);
                    if (relateProgress - lastProgress >= 0.01f) {
                        lastProgress = relateProgress;
                        logger.updateProgress(null, relateProgress);
                    }
                }
            };
        }
        try {
            // Sizes of -1 leave the lengths unknown to the encoder; with the end marker off, a
            // decoder depends on the 8-byte length written above.
            encoder.Code(inStream, outStream, -1, -1, progress);
        } catch (ProgressCancelledException e) {
            // The unchecked exception thrown from inside the callback unwinds through Code and is
            // turned into the checked InterruptedException here.
            throw new InterruptedException();
        }

        inStream.close();
        outStream.close();
    }

   /**
    * Private marker used only to carry cancellation out of the encoder's progress callback.
    */
   private static class ProgressCancelledException extends RuntimeException {

    }

    private static void configureEncoder(MediaBuilder mediaBuilder, Encoder encoder, int compressionLevel) {
        int dictionarySize = getDictionarySize(mediaBuilder);
        int litContextBits = 3;
        int litPosBits = 0;
        int posStateBits = 2;

        int algorithm;
        // Levels up to 6 use algorithm 0, levels 7 and 8 use 1, and 9 or higher use 2.
        if (compressionLevel <= 6) {
            algorithm = 0;
        } else {
            if (compressionLevel <= 8) {
                algorithm = 1;
            } else {
                algorithm = 2;
            }
        }
        encoder.SetAlgorithm(algorithm);
        encoder.SetDictionarySize(dictionarySize);
        encoder.SetNumFastBytes(mediaBuilder.getIntProperty("lzmaNumFastBytes", 32));
        encoder.SetMatchFinder(1);
        encoder.SetLcLpPb(litContextBits, litPosBits, posStateBits);
        encoder.SetEndMarkerMode(false);
    }

    /**
     * The dictionary size is 2 raised to the "lzmaDictionaryLogSize" property, e.g. the default 23
     * gives 8,388,608 bytes; this is public so other code can reuse the same value.
     */
    public static int getDictionarySize(MediaBuilder mediaBuilder) {
        int dictIndex = mediaBuilder.getIntProperty("lzmaDictionaryLogSize", 23);
        int dictionarySize = 1 << dictIndex;
        return dictionarySize;
    }
}
