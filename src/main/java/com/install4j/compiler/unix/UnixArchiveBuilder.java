/*
 * Builds a plain Unix archive medium as a gzip-compressed tar written through TarArchive, and
 * reports "unix" as its type name. After the inherited language setup, it adds the Mac library
 * files as regular-mode entries when the context supports the extras.
 */
package com.install4j.compiler.unix;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.tar.TarArchive;
import com.install4j.launcher2.BuildException;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.FileModeRule;
import com.install4j.compiler.macos.MacosCompiler;
import com.install4j.config.media.UnixArchiveMedia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class UnixArchiveBuilder extends UnixCompiler {

    private static final String PLATFORM_NAME = "unix";

    public UnixArchiveBuilder(UnixArchiveMedia media, MediaBuilder builder) {
        super(media, builder);
    }

    @Override
    protected ArchiveBuilder createArchiveWriter(OutputStream outputStream, ProgressRange progressRange) throws IOException {
        // The buffer sits under the gzip stream, so compressed output reaches the target in
        // blocks; TarArchive receives the gzip stream and writes every entry through it.
        GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(outputStream));
        return new TarArchive(out, progressRange, getContext(), getLogger(), isLargeTarFailureEnabled());
    }

    @Override
    protected String getFallbackName() {
        return getMediaFileName() + "";
    }

    @Override
    public String getTypeName() {
        return PLATFORM_NAME;
    }

    @Override
    protected void initLanguage() throws BuildException, IOException, InterruptedException {
        // The inherited language setup runs first, and the Mac library files are added after it.
        super.initLanguage();

        if (CompilerExtras.isExtraSupported(getContext())) {
            for (File file : MacosCompiler.getMacLibraryFiles()) {
                addFileEntry(file, FileModeRule.regularMode);
            }
        }
    }
}
