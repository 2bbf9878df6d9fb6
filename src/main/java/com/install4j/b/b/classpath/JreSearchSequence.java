/*
 * Models the ordered list of places a launcher checks for a Java runtime, and writes it to and
 * reads it from a searchSequence XML element. Each entry is one of four nested lookup types, and
 * read picks the type by the child element's name. Subclasses supply the default list through
 * createDefaultEntries, which both write and read compare against. A list equal to the defaults is
 * stored with no children, and read turns that back into the defaults, while the empty attribute
 * keeps a deliberately cleared list apart from that case.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Ordered list of where to look for a JRE at runtime.
 */
@XsdComplexType
@XsdContainsChildren({JreSearchSequence.RegistryLookup.class, JreSearchSequence.InstallationsLookup.class,
        JreSearchSequence.DirectoryLookup.class, JreSearchSequence.EnvVarLookup.class})
public class JreSearchSequence extends ConfigSection {
    @XsdElementName
    @XsdDoc(
            value = "Ordered list of locations the launcher tries when "
                    + "locating a JRE at runtime. "
                    + "\u2192 doc/wizard.md (JRE selection)",
            product = "exe4j"
    )
    public static final String SEARCH_SEQUENCE = "searchSequence";
    private static final String EMPTY = "empty";
    // Filled from createDefaultEntries when the object is built, so a new sequence starts with the
    // defaults; getEntries hands out this same list and read edits it in place.
    private List<ConfigSection> entries = new ArrayList<>(this.createDefaultEntries());

    public JreSearchSequence(ProjectFile projectFile) {
        super(projectFile);
    }

    // Called at construction, on every write and on every read that finds no entries; write treats
    // the entries as defaults only when they equal what this returns.
    protected List<ConfigSection> createDefaultEntries() {
        return new ArrayList<>();
    }

    // Helper for building default lists: it appends an environment-variable lookup with the given
    // variable name, for example JAVA_HOME, to the list passed in.
    protected void addEnvVar(String name, List<ConfigSection> list) {
        EnvVarLookup envVar = new EnvVarLookup(this.getConfig());
        envVar.setName(name);
        list.add(envVar);
    }

    // The live list, not a copy; edits made through it fire no property change.
    public List<ConfigSection> getEntries() {
        return this.entries;
    }

    @Override
    public void write(Element parent) {
        Element element = new Element("searchSequence");
        // Entries are only written when they differ from the defaults
        if (!this.entries.equals(this.createDefaultEntries())) {
            // Reached only when the list differs from the defaults; list equality uses each
            // lookup's own equals, so two registry lookups count as the same entry.
            Iterator iterator = this.entries.iterator();

            while(iterator.hasNext()) {
                ConfigSection entry = (ConfigSection)iterator.next();
                entry.writeXml(element);
            }
        }

        // Example: with defaults [registry, envVar JAVA_HOME], clearing every entry writes no
        // children and empty true, so read keeps the list empty; leaving the defaults also writes
        // no children but with empty false, so read restores both entries.
        this.setNonDefaultAttribute(element, "empty", this.entries.isEmpty(), false);
        this.appendElement(element, parent);
    }

    @Override
    public void read(Element parent) {
        // When the parent has no searchSequence child, the current entries are left untouched.
        Element sequenceElement = parent.getChild("searchSequence");
        if (sequenceElement != null) {
            // Cleared first so the read replaces the constructor's defaults instead of appending
            // to them.
            this.entries.clear();
            Iterator iterator = sequenceElement.getChildren().iterator();

            while(iterator.hasNext()) {
                Element child = (Element)iterator.next();
                ConfigSection entry = this.readEntry(child);
                // Children with an unknown element name yield null and are skipped.
                if (entry != null) {
                    this.entries.add(entry);
                }
            }
            // Entries equal to the defaults are not written, so an element without entries that
            // is not marked empty stands for the defaults.
            if (this.entries.isEmpty() && !this.readBooleanAttribute(sequenceElement, EMPTY, false)) {
                this.entries.addAll(this.createDefaultEntries());
            }
        }
    }

    private ConfigSection readEntry(Element element) {
        ConfigSection entry = this.createEntry(element);
        if (entry != null) {
            entry.readXml(element);
        }

        return entry;
    }

    // Maps an element name to a new lookup that has not yet read its element; any other name
    // returns null.
    private ConfigSection createEntry(Element element) {
        ConfigSection entry;
        switch (element.getName()) {
            case "registry":
                entry = new RegistryLookup(this.getConfig());
                break;
            case "installations":
                entry = new InstallationsLookup(this.getConfig());
                break;
            case "directory":
                entry = new DirectoryLookup(this.getConfig());
                break;
            case "envVar":
                entry = new EnvVarLookup(this.getConfig());
                break;
            default:
                entry = null;
                break;
        }

        return entry;
    }

    // Has no settings of its own, so every instance equals every other and all share hash code 1;
    // this lets the list comparison in write match it by type alone.
    @XsdComplexType
    public static class RegistryLookup extends NamedElementEntry {
        @XsdElementName
        @XsdDoc(
                value = "Look up JREs from Windows registry keys (HKLM Java Runtime "
                        + "Environment / Java Development Kit). "
                        + "\u2192 doc/wizard.md (JRE selection)",
                product = "exe4j"
        )
        private static final String REGISTRY = "registry";

        public RegistryLookup(ProjectFile projectFile) {
            super(projectFile, "registry");
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof RegistryLookup;
        }

        @Override
        public int hashCode() {
            return 1;
        }
    }

    // Like the registry lookup, a lookup with no settings that equals any other instance of its
    // type.
    @XsdComplexType
    public static class InstallationsLookup extends NamedElementEntry {
        @XsdElementName
        @XsdDoc(
                value = "Look up JREs that install4j has bundled into the application. "
                        + "install4j-only context.",
                product = "exe4j"
        )
        private static final String INSTALLATIONS = "installations";

        public InstallationsLookup(ProjectFile projectFile) {
            super(projectFile, "installations");
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof InstallationsLookup;
        }

        @Override
        public int hashCode() {
            return 1;
        }
    }

    // A directory entry whose location is handled by PathEntry; its equals also requires the
    // verification flag to match, on top of whatever PathEntry compares.
    @XsdComplexType
    public static class DirectoryLookup extends PathEntry {
        @XsdElementName
        @XsdDoc(
                value = "Specific directory to look for a JRE in (location is the JRE "
                        + "home directory). "
                        + "\u2192 doc/wizard.md (JRE selection)",
                product = "exe4j"
        )
        private static final String DIRECTORY = "directory";
        /** Transient flag, not persisted. */
        private transient boolean verifiedFlag = false;

        public DirectoryLookup(ProjectFile projectFile) {
            super(projectFile, "directory");
        }

        /**
         * The directory to search, with or without compiler variables expanded.
         */
        public String getDirectory(boolean expandCompilerVariables) {
            return resolveLocation(expandCompilerVariables);
        }

        public boolean getVerified() {
            return this.verifiedFlag;
        }

        public void setVerified(boolean verified) {
            this.verifiedFlag = verified;
        }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && this.verifiedFlag == ((DirectoryLookup)other).getVerified();
        }
    }

    // Its name, inherited from NamedElement, is the environment variable to read; equals and
    // hashCode both use the name as typed, before variables are resolved.
    @XsdComplexType
    public static class EnvVarLookup extends NamedElement {
        @XsdElementName
        @XsdDoc(
                value = "Look at the environment variable named name; if set, treat "
                        + "its value as the JRE home. Common values: JAVA_HOME, JDK_HOME.",
                product = "exe4j"
        )
        private static final String ENV_VAR = "envVar";

        public EnvVarLookup(ProjectFile projectFile) {
            super(projectFile, "envVar");
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof EnvVarLookup && ((EnvVarLookup)other).getName(false).equals(this.getName(false));
        }

        @Override
        public int hashCode() {
            return this.getName(false).hashCode();
        }
    }
}
