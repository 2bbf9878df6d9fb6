/*
 * Checks that ModuleDependenciesKt.getRequiredModuleNames returns the requires of a module
 * descriptor in declared order, and an empty list for a plain class. classBytes builds the class
 * files in memory with ASM, and jclasslib's ClassFileReader parses them back into the form the
 * method reads.
 */
package com.install4j.jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.gjt.jclasslib.io.ClassFileReader;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;

class ModuleDependenciesTest {

    private static byte[] classBytes(String name, String... requires) {
        ClassWriter writer = new ClassWriter(0);
        // With requires the class is marked ACC_MODULE and has no superclass; without them it is a
        // public class extending java/lang/Object. ClassWriter(0) computes no frames, which is
        // enough because no methods are written.
        writer.visit(Opcodes.V11, requires.length > 0 ? Opcodes.ACC_MODULE : Opcodes.ACC_PUBLIC, name, null, requires.length > 0 ? null : "java/lang/Object", null);
        if (requires.length > 0) {
            // The module is always named "app", whatever name the class was given.
            ModuleVisitor module = writer.visitModule("app", 0, null);
            for (String required : requires) {
                module.visitRequire(required, 0, null);
            }
            module.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    @Test
    void requiredModulesOfModuleDescriptor() throws Exception {
        byte[] bytes = classBytes("module-info", "java.base", "java.sql", "java.desktop");
        // java.base is listed explicitly here, and the result keeps it and keeps the declared
        // order.
        assertEquals(List.of("java.base", "java.sql", "java.desktop"),
                ModuleDependenciesKt.getRequiredModuleNames(ClassFileReader.readFromInputStream(new ByteArrayInputStream(bytes))));
    }

    @Test
    void plainClassRequiresNothing() throws Exception {
        byte[] bytes = classBytes("app/Main");
        // A class without a Module attribute yields an empty list rather than null or an
        // exception.
        assertEquals(List.of(), ModuleDependenciesKt.getRequiredModuleNames(ClassFileReader.readFromInputStream(new ByteArrayInputStream(bytes))));
    }
}
