package org.gjt.jclasslib.structures;

/**
 * Stand-in for the jclasslib class file structure, holding what is read of a class file: the
 * name of the class in internal form (with '/').
 */
public class ClassFile {
    private final String thisClassName;

    public ClassFile(String thisClassName) {
        this.thisClassName = thisClassName;
    }

    public String getThisClassName() {
        return thisClassName;
    }
}
