/*
 * A directory list stored as a nativeLibraryDirectories element, whose items are
 * NativeLibraryEntry paths written as entry elements. write passes the parent and the tag name to
 * the inherited writeDirectories.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * Directories containing native libraries, written as the
 * {@code nativeLibraryDirectories} element.
 */
@XsdComplexType
public class NativeLibraryDirectories extends DirectoryListEntry {
    @XsdElementName
    @XsdDoc(
            value = "Directories prepended to java.library.path so the JVM "
                    + "finds bundled native libraries (.dll on Windows, "
                    + ".dylib on macOS, .so on Linux).",
            product = "exe4j"
    )
    public static final String NATIVE_LIBRARY_DIRECTORIES = "nativeLibraryDirectories";

    public NativeLibraryDirectories(ProjectFile projectFile) {
        super(projectFile);
    }

    @Override
    protected String getTagName() {
        return "nativeLibraryDirectories";
    }

    @Override
    public void write(Element parent) {
        // Passes the same tag name that getTagName returns, so both refer to one element name.
        this.writeDirectories(parent, "nativeLibraryDirectories");
    }

    /**
     * Adds nothing to PathEntry except fixing its element name as entry.
     */
    @XsdComplexType
    public static class NativeLibraryEntry extends PathEntry {
        @XsdElementName
        public static final String ENTRY = "entry";

        public NativeLibraryEntry(ProjectFile projectFile) {
            super(projectFile, "entry");
        }
    }
}
