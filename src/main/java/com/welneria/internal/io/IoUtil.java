/*
 * Copies one stream into another and returns the byte count that transferTo reports.
 */
package com.welneria.internal.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {

    private IoUtil() {
    }

    /**
     * Copies until the end of in; neither stream is closed.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
