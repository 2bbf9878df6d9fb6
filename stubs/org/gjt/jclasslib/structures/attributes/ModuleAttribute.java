/*
 * Keeps only requires entries; jclasslib's Module attribute also holds exports, opens, uses and
 * provides.
 */
package org.gjt.jclasslib.structures.attributes;

/**
 * Stand-in for the jclasslib Module attribute of a module-info class: the modules it requires,
 * each given by the constant pool index of its CONSTANT_Module entry.
 */
public class ModuleAttribute {
    private final RequiresEntry[] requiresEntries;

    public ModuleAttribute(RequiresEntry[] requiresEntries) {
        this.requiresEntries = requiresEntries;
    }

    public RequiresEntry[] getRequiresEntries() {
        return requiresEntries;
    }

    public static class RequiresEntry {
        private final int index;

        public RequiresEntry(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
