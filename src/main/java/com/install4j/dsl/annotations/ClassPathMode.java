/*
 * Turns a class path entry into the path string it takes on either the class path or the module
 * path, with each constant supplying its own resolveEntry. Each mode also carries a label, an XML
 * value, a legacy integer id and a description, which the interface getters expose for persistence
 * and display. getXMLEnums, whether from the enum body or a constant body, ends in values(), so
 * every mode is offered as an XML choice.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.text.DisplayText;
import com.welneria.internal.classpath.ClassPathEntry;
import com.welneria.internal.util.DescriptionProvider;
import com.welneria.internal.util.LegacyXmlIntIdEnum;
import com.welneria.internal.util.XMLEnum;

/**
 * Each mode has a legacy integer id (1, 2) alongside its XML value ("classpath", "module") and a
 * display label.
 */
public enum ClassPathMode implements LegacyXmlIntIdEnum, XMLEnum, DescriptionProvider {
    CLASSPATH("Class path", "classpath", 1, "The class path must be used for applications that run on Java 8 and lower, as well as for Java 9 and higher if the Java module system is not used.") {
        @Override
        public String resolveEntry(ClassPathEntry classPathEntry) {
            // The entry path is used unchanged.
            return classPathEntry.getPath();
        }

        // Same result as the enum-level override: all modes.
        @Override
        public Enum[] getXMLEnums() {
            return super.getModes();
        }
    },
    MODULE("Module path", "module", 2, "The module path can only be used for projects with a minimum Java version of Java 9 and higher. Also, your JAR file must be modularized. If that is not the case, " +
            "you have to use the class path.") {
        @Override
        public String resolveEntry(ClassPathEntry classPathEntry) {
            // With module path "lib" and entry "app.jar" this gives "lib/app.jar". An empty module
            // path returns the entry as is.
            String modulePath = classPathEntry.getModule().getPath();
            String entryWithoutModulePath = classPathEntry.getPath();
            if (!modulePath.isEmpty()) {
                return modulePath + "/" + entryWithoutModulePath;
            }
            return entryWithoutModulePath;
        }

        @Override
        public Enum[] getXMLEnums() {
            return super.getModes();
        }
    };

    private final String xmlValue;
    private final int intId;
    private final String label;
    @DisplayText
    private final String description;

    /**
     * Argument order is label, XML value, id, description, e.g. MODULE gets "Module path",
     * "module", 2.
     */
    ClassPathMode(String label, String xmlValue, int intId, @DisplayText String description) {
        this.xmlValue = xmlValue;
        this.intId = intId;
        this.label = label;
        this.description = description;
    }

    @Override
    public int getIntId() {
        return intId;
    }

    @DisplayText
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * values() gives a new array on each call, so changes a caller makes to it do not affect the
     * enum.
     */
    public ClassPathMode[] getModes() {
        return values();
    }

    /**
     * Abstract, so every constant must declare a body that implements it.
     */
    public abstract String resolveEntry(ClassPathEntry classPathEntry);

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getModes();
    }
}
