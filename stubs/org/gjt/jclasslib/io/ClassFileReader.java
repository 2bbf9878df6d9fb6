// Stands in for org.gjt.jclasslib.io.ClassFileReader of the jclasslib bytecode library: reads
// class files, here with ASM.
package org.gjt.jclasslib.io;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ClassFileReader {

    public static ClassFile readFromFile(File file) throws InvalidByteCodeException, IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            return new ClassFile(new ClassReader(bytes).getClassName());
        } catch (RuntimeException e) {
            throw new InvalidByteCodeException("Not a class file: " + file, e);
        }
    }
}
