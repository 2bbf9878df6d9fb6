/*
 * Unlike jclasslib, which decodes the whole class file, this checks the magic number and keeps
 * just the class name and the raw bytes.
 */
package org.gjt.jclasslib.io;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Stand-in for the jclasslib class file reader; the class file is parsed with ASM.
 */
public class ClassFileReader {
    private static final int MAGIC = 0xCAFEBABE;

    public static ClassFile readFromFile(File file) throws InvalidByteCodeException, IOException {
        return read(Files.readAllBytes(file.toPath()));
    }

    public static ClassFile readFromInputStream(InputStream in) throws InvalidByteCodeException, IOException {
        return read(in.readAllBytes());
    }

    private static ClassFile read(byte[] bytes) throws InvalidByteCodeException {
        if (bytes.length < 10 || ((bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff)) != MAGIC) {
            throw new InvalidByteCodeException("invalid magic number");
        }
        try {
            return new ClassFile(new ClassReader(bytes).getClassName(), bytes);
        } catch (RuntimeException e) {
            throw new InvalidByteCodeException(String.valueOf(e.getMessage()));
        }
    }
}
