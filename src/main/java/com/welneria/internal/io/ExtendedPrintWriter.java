/*
 * Makes every println end with a bare newline regardless of line.separator.
 */
package com.welneria.internal.io;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A print writer that ends lines with "\n" on every platform, as scripts and property lists need.
 */
public class ExtendedPrintWriter extends PrintWriter {
    public ExtendedPrintWriter(Writer out) {
        super(out);
    }

    @Override
    public void println() {
        // PrintWriter's println overloads all call println(), so they inherit this.
        write('\n');
    }
}
