// Stands in for org.gjt.jclasslib.structures.ClassFile of the jclasslib bytecode library: a
// parsed class file, here read with ASM.
package org.gjt.jclasslib.structures;

public class ClassFile {
    private final String thisClassName;

    public ClassFile(String thisClassName) {
        this.thisClassName = thisClassName;
    }

    /**
     * The name of the class with '/' as package separator, e.g. "com/example/Main".
     */
    public String getThisClassName() {
        return thisClassName;
    }
}
