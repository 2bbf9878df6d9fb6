/*
 * Common contract for code signature pieces that report their length and serialize themselves to a
 * DataOutput.
 */
package com.install4j.f.a.signature;

import java.io.DataOutput;
import java.io.IOException;

public interface Blob {

    void writeTo(DataOutput out) throws IOException;
    
    int size();

}
