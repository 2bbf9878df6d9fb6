/*
 * Reads each entry's class header with ASM and reports whether the class can serve as a main
 * class. Malformed entries and entries with no stream are excluded, while I/O errors go to the
 * caller.
 */
package com.welneria.internal.classpath;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Includes the public classes that declare a public static void main(String[]) method.
 */
public class MainClassFilter implements ClassFilter {
    @Override
    public boolean isIncluded(ClassEntry entry) throws IOException {
        try (InputStream in = entry.openStream()) {
            if (in == null) {
                return false;
            }
            // An anonymous class can only read effectively final locals, so it writes its result
            // through this one-element array.
            boolean[] found = new boolean[1];
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                private boolean publicClass;

                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    // visit runs before any visitMethod, so the flag is set before methods are
                    // checked.
                    publicClass = (access & Opcodes.ACC_PUBLIC) != 0;
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    int flags = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
                    // Both flags are required, but other flags do not prevent a match, so
                    // main(String...) with ACC_VARARGS still counts. The descriptor means one
                    // String[] parameter and a void return.
                    if (publicClass && (access & flags) == flags && name.equals("main") && descriptor.equals("([Ljava/lang/String;)V")) {
                        found[0] = true;
                    }
                    // Returning null means ASM does not visit the method bodies.
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return found[0];
        } catch (RuntimeException e) {
            // ASM reports malformed class files through runtime exceptions, and such entries count
            // as not included.
            return false;
        }
    }
}
