/*
 * Copies a runtime jar into a new jar, dropping class files that a reachability walk did not reach
 * and non-class entries outside the kept prefixes. shrink opens the source jar and calls
 * findReachable. findReachable seeds a work queue from the kept classes, the kept packages and
 * every class on the class path, then follows the references of each queued class that exists in
 * the jar. referencedClasses supplies those references by passing each class through an ASM
 * remapper. The copy then walks the jar's entries a second time, in their stored order.
 */
package com.install4j.compiler.build.shrink;

import com.welneria.internal.classpath.AbstractClassSource;
import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.classpath.ClassPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Copies the runtime jar without the classes that nothing needs. Needed are the kept classes, all
 * classes of the kept packages, the classes that the code on the class path uses, and everything
 * these refer to. Other files are copied when their path starts with one of the kept prefixes.
 */
public class RuntimeShrinker {
    private final File source;
    private final File target;
    private final Set<String> keptClasses;
    private final Collection<String> keptPrefixes;
    private final Collection<String> keptPackages;
    private final ClassPath classPath;
    /**
     * The value is read while shrink copies entries, so setEntryTime must be called before shrink
     * to affect the output.
     */
    private long entryTime = System.currentTimeMillis();

    public RuntimeShrinker(File source, File target, Set<String> keptClasses, Collection<String> keptPrefixes, Collection<String> keptPackages, ClassPath classPath) {
        this.source = source;
        this.target = target;
        this.keptClasses = keptClasses;
        this.keptPrefixes = keptPrefixes;
        this.keptPackages = keptPackages;
        this.classPath = classPath;
    }

    /**
     * The time of the copied entries; the current time unless set.
     */
    public void setEntryTime(long entryTime) {
        this.entryTime = entryTime;
    }

    /**
     * Returns the paths of the removed class files.
     */
    public Set<String> shrink() throws IOException {
        // A TreeSet, so the returned paths come back sorted.
        Set<String> removed = new TreeSet<>();
        try (JarFile jar = new JarFile(source)) {
            // Reachability is computed in full before the target stream is opened, so an
            // IOException while reading classes happens before this call creates the target.
            Set<String> reachable = findReachable(jar);
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target))) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    boolean isClass = name.endsWith(".class");
                    // Class files are kept only when reached. Other entries, including
                    // directories, are kept only when their name starts with a kept prefix: with
                    // prefix "META-INF/", "META-INF/MANIFEST.MF" is copied, while "images/a.png"
                    // is dropped and not reported.
                    if (isClass ? !reachable.contains(name) : keptPrefixes.stream().noneMatch(name::startsWith)) {
                        if (isClass) {
                            removed.add(name);
                        }
                        continue;
                    }
                    // The fresh entry carries only the name and entryTime; size, method and other
                    // attributes of the source entry are not carried over.
                    JarEntry copy = new JarEntry(name);
                    copy.setTime(entryTime);
                    out.putNextEntry(copy);
                    try (InputStream in = jar.getInputStream(entry)) {
                        in.transferTo(out);
                    }
                    out.closeEntry();
                }
            }
        }
        return removed;
    }

    /**
     * Returns the jar entry names of the class files reachable from the kept classes, the kept
     * packages and the class path.
     */
    private Set<String> findReachable(JarFile jar) throws IOException {
        Deque<String> pending = new ArrayDeque<>();
        for (String className : keptClasses) {
            // Dotted class names become entry paths: "com.a.B" gives "com/a/B.class".
            pending.add(className.replace('.', '/') + ".class");
        }
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
            String name = entries.nextElement().getName();
            // The prefix match also takes subpackages: package "com.a" selects "com/a/b/C.class"
            // as well as "com/a/C.class".
            if (name.endsWith(".class") && keptPackages.stream().anyMatch(p -> name.startsWith(p.replace('.', '/') + "/"))) {
                pending.add(name);
            }
        }
        // Classes on the class path only contribute the names their bytecode refers to. The queued
        // names are then looked up in the jar below.
        for (AbstractClassSource classSource : classPath.getClasses()) {
            for (Iterator<ClassEntry> it = classSource.listClasses(true); it.hasNext(); ) {
                try (InputStream in = it.next().openStream()) {
                    pending.addAll(referencedClasses(in));
                }
            }
        }
        Set<String> reachable = new HashSet<>();
        while (!pending.isEmpty()) {
            String name = pending.remove();
            // Names with no entry in the jar, such as java/lang/Object.class when the jar does not
            // hold it, are dropped. reachable.add returning false skips classes already seen,
            // which ends cycles and repeats.
            JarEntry entry = jar.getJarEntry(name);
            if (entry != null && reachable.add(name)) {
                try (InputStream in = jar.getInputStream(entry)) {
                    pending.addAll(referencedClasses(in));
                }
            }
        }
        return reachable;
    }

    /**
     * The class files a class refers to anywhere: in its signatures, members and code.
     */
    private static Set<String> referencedClasses(InputStream in) throws IOException {
        // Every internal name the remapper is asked to map is recorded with ".class" appended. It
        // is returned unchanged, so the class is only inspected, not altered.
        Set<String> result = new HashSet<>();
        // The empty ClassVisitor discards the result. Flags 0 let the reader visit method code
        // too, so names used only inside method bodies are found.
        new ClassReader(in).accept(new ClassRemapper(new ClassVisitor(Opcodes.ASM9) {
        }, new Remapper() {
            @Override
            public String map(String internalName) {
                result.add(internalName + ".class");
                return internalName;
            }
        }), 0);
        return result;
    }
}
