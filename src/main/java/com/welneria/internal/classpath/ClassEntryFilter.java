/*
 * Decides, for each entry a search offers, whether it is a concrete subtype of one of the matcher
 * types. It reads the entry's header with ASM and rejects abstract classes and interfaces. It then
 * walks the super types depth first: each is compared by name with the matchers, followed into the
 * dialog's source when that source holds it, or else loaded by this program and tested with
 * isAssignableFrom. One visited set is shared by the whole walk, so each super type is examined at
 * most once.
 */
package com.welneria.internal.classpath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * Includes the concrete classes that are subtypes of one of the matchers' types. Super types are
 * looked up in the class path of the search dialog, and else among the classes this program can
 * load.
 */
public class ClassEntryFilter implements ClassFilter {
    private final ClassSearchDialog dialog;
    private final List<? extends ClassMatcher<?>> matchers;

    public ClassEntryFilter(ClassSearchDialog dialog, List<? extends ClassMatcher<?>> matchers) {
        this.dialog = dialog;
        this.matchers = matchers;
    }

    @Override
    public boolean isIncluded(ClassEntry entry) throws IOException {
        ClassReader reader = read(entry);
        // Interfaces carry ACC_INTERFACE, so either flag excludes the entry and only instantiable
        // classes go on to the walk.
        if ((reader.getAccess() & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) != 0) {
            return false;
        }
        return isSubtype(reader, new HashSet<>());
    }

    private boolean isSubtype(ClassReader reader, Set<String> visited) throws IOException {
        // Interfaces come first, then the superclass; ASM gives no superclass name at the top of
        // the hierarchy.
        List<String> superTypes = new ArrayList<>(List.of(reader.getInterfaces()));
        if (reader.getSuperName() != null) {
            superTypes.add(reader.getSuperName());
        }
        for (String superType : superTypes) {
            String className = superType.replace('/', '.');
            if (!visited.add(className)) {
                continue;
            }
            for (ClassMatcher<?> matcher : matchers) {
                // Matching uses only the type's name, so the matcher's kind plays no part here.
                if (matcher.getName().equals(className)) {
                    return true;
                }
            }
            // A super type found in the searched classes is read and walked further. Types outside
            // them fall back to the classes this program can load.
            ClassEntry superEntry = dialog.getSource().findClass(className);
            if (superEntry != null) {
                if (isSubtype(read(superEntry), visited)) {
                    return true;
                }
            } else if (isLoadableSubtype(className)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLoadableSubtype(String className) {
        try {
            // Passing false for initialize keeps static initializers from running. LinkageError
            // covers classes that are found but whose dependencies fail to link.
            Class<?> loaded = Class.forName(className, false, getClass().getClassLoader());
            for (ClassMatcher<?> matcher : matchers) {
                if (matcher.getType().isAssignableFrom(loaded)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // not a subtype that can be checked
        }
        return false;
    }

    private static ClassReader read(ClassEntry entry) throws IOException {
        try (InputStream in = entry.openStream()) {
            return new ClassReader(in);
        }
    }
}
