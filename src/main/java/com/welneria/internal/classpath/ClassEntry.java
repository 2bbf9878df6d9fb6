/*
 * Names one class or resource inside a class source and reads it back through that source. Every
 * read goes through the source's openResource with the stored path, so an entry is only usable
 * while its source can still open that path. It can also turn itself into a two-level path entry:
 * the class, inside its source's module.
 */
package com.welneria.internal.classpath;

import java.io.IOException;
import java.io.InputStream;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A class or resource found in a class source. The class name is shown with dots.
 */
public class ClassEntry {
    private final AbstractClassSource source;
    private final String path;
    private final String className;

    public ClassEntry(AbstractClassSource source, String path, String className) {
        this.source = source;
        this.path = path;
        // Internal names such as "com/x/A" become "com.x.A". Names that already use dots stay the
        // same.
        this.className = className.replace('/', '.');
    }

    public AbstractClassSource getSource() {
        return source;
    }

    public String getPath() {
        return path;
    }

    public String getClassName() {
        return className;
    }

    public InputStream openStream() throws IOException {
        // Sources in this package may return null here when the resource is absent, so callers
        // must check for null.
        return source.openResource(path);
    }

    public ClassFile loadClassFile() throws IOException, InvalidByteCodeException {
        // The stream is closed once jclasslib has parsed it, even when parsing throws.
        try (InputStream in = openStream()) {
            return ClassFileReader.readFromInputStream(in);
        }
    }

    /**
     * This class as an entry of its class or module path: the class name, in the module of its
     * source.
     */
    public ClassPathEntry asPathEntry() {
        // The outer entry holds the dotted class name. Its module is a second entry whose path is
        // the source's module name and which has no module of its own.
        return new PathEntry(className, new PathEntry(source.getModuleName(), null));
    }

    private record PathEntry(String path, ClassPathEntry module) implements ClassPathEntry {
        @Override
        public String getPath() {
            return path;
        }

        @Override
        public ClassPathEntry getModule() {
            return module;
        }
    }

    @Override
    public String toString() {
        return className;
    }
}
