// Stands in for org.gjt.jclasslib.structures.InvalidByteCodeException of the jclasslib bytecode
// library: a class file that cannot be parsed.
package org.gjt.jclasslib.structures;

public class InvalidByteCodeException extends Exception {
    public InvalidByteCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
