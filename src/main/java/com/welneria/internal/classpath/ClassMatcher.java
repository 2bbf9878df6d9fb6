/*
 * Pairs a runtime Class with a Kind whose verb phrases a search description. Instances come only
 * from the factory method of.
 */
package com.welneria.internal.classpath;

/**
 * A type whose subclasses a class search looks for: classes implementing an interface or extending
 * a class.
 */
public class ClassMatcher<T> {
    public enum Kind {
        INTERFACE("implementing"),
        CLASS("extending");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        /**
         * The verb that describes the found classes, as in "classes implementing ...".
         */
        public String getName() {
            return name;
        }
    }

    private final Class<T> type;
    private final Kind kind;

    private ClassMatcher(Class<T> type, Kind kind) {
        this.type = type;
        this.kind = kind;
    }

    public static <T> ClassMatcher<T> of(Class<T> type, Kind kind) {
        return new ClassMatcher<>(type, kind);
    }

    /**
     * Returns the kind given to of.
     */
    public Kind getSource() {
        return kind;
    }

    public String getName() {
        // This is the binary name, so nested types use '$', for example "a.Outer$Inner". That is
        // the same form ClassEntryFilter gets after replacing '/' in ASM names.
        return type.getName();
    }

    public Class<T> getType() {
        return type;
    }
}
