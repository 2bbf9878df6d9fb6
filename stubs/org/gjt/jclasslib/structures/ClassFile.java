/*
 * Unlike jclasslib's ClassFile, which holds the parsed constant pool and every attribute, this
 * keeps the raw bytes and has ASM parse them again on each findAttribute or
 * getConstantPoolEntryName call. An instance built from a name alone has no bytes, so
 * findAttribute answers null.
 */
package org.gjt.jclasslib.structures;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.gjt.jclasslib.structures.attributes.ModuleAttribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Stand-in for the jclasslib class file structure, holding what is read of a class file: the
 * name of the class in internal form (with '/') and, when read from bytes, its Module attribute.
 */
public class ClassFile {
    private final String thisClassName;

    private static final int CONSTANT_MODULE = 19;
    private final byte[] bytes;

    public ClassFile(String thisClassName) {
        this(thisClassName, null);
    }

    public ClassFile(String thisClassName, byte[] bytes) {
        this.thisClassName = thisClassName;
        this.bytes = bytes;
    }

    /**
     * The attribute of the given class, or null if the class file has none. Only the Module
     * attribute is read.
     */
    @SuppressWarnings("unchecked")
    public <T> T findAttribute(KClass<T> attributeClass) {
        if (bytes == null || JvmClassMappingKt.getJavaClass(attributeClass) != ModuleAttribute.class) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        List<ModuleAttribute.RequiresEntry> entries = new ArrayList<>();
        boolean[] found = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public ModuleVisitor visitModule(String name, int access, String version) {
                found[0] = true;
                return new ModuleVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitRequire(String module, int access, String version) {
                        entries.add(new ModuleAttribute.RequiresEntry(findModuleEntry(reader, module)));
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return found[0] ? (T)new ModuleAttribute(entries.toArray(new ModuleAttribute.RequiresEntry[0])) : null;
    }

    private static int findModuleEntry(ClassReader reader, String module) {
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int offset = reader.getItem(i);
            if (offset > 0 && reader.readByte(offset - 1) == CONSTANT_MODULE && module.equals(reader.readUTF8(offset, buffer))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The name of the CONSTANT_Module entry at the index.
     */
    public String getConstantPoolEntryName(int index) throws InvalidByteCodeException {
        ClassReader reader = new ClassReader(bytes);
        if (index < 1 || index >= reader.getItemCount() || reader.getItem(index) == 0 || reader.readByte(reader.getItem(index) - 1) != CONSTANT_MODULE) {
            throw new InvalidByteCodeException("no module entry at index " + index);
        }
        return reader.readUTF8(reader.getItem(index), new char[reader.getMaxStringLength()]);
    }

    public String getThisClassName() {
        return thisClassName;
    }
}
