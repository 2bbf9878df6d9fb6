// Stands in for the launcher runtime's NullOutputStream (com.exe4j.runtime.util), which is not available: an output stream
// that discards everything written to it.
package com.exe4j.runtime.util;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
