/*
 * DmgBuilder passes the length of the data fork plus the plist to sign, then writes the returned
 * blob directly after them.
 */
package com.install4j.archive.diskimage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Signs a disk image: the image is written through wrapOutputStream, then sign returns the
 * signature blob for the written content.
 */
public interface DiskImageSigner {
    OutputStream wrapOutputStream(OutputStream out) throws IOException;

    byte[] sign(long contentLength) throws IOException;

    String getTeamId();
}
