/*
 * Models the module set of a bundled JRE as an ordered list of entries: a preset baseline, single
 * modules that are added or excluded, and extra .jmod files or directories. Reading maps each
 * child of the modules element to an entry class by element name, skips unknown names and lets the
 * entry read itself. Writing builds a fresh modules element from the entries in list order. Each
 * entry implements JreModule, whose describe string combines the element name with the entry's
 * data, and path-based entries can be rebased when the project moves.
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.NamedElement;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.config.ProjectConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XsdComplexType
@XsdContainsChildren({
        JreModules.DefaultModules.class,
        JreModules.Module.class,
        JreModules.JmodFile.class,
        JreModules.JmodDirectory.class,
})
public class JreModules extends ConfigSection {

    @XsdElementName
    @XsdDoc("Set of modules that make up the bundled JRE. → doc/concepts/jreBundles.md")
    public static final String MODULES_ELEMENT = "modules";

    // Live list returned by getModules; callers add and remove entries directly, and its order is
    // the order written to XML.
    private List<ConfigSection> moduleEntries = new ArrayList<>();
    // Chooses between appending the modules element directly and handing it to attachElement.
    private boolean wrapInElement = false;

    public JreModules(ProjectFile projectFile) {
        super(projectFile);
    }

    public List<ConfigSection> getModules() {
        return moduleEntries;
    }

    public void setWrapInElement(boolean wrapInElement) {
        this.wrapInElement = wrapInElement;
    }

    @Override
    public void writeToElement(Element parentElement) {
        Element modulesElement = new Element(MODULES_ELEMENT);
        for (ConfigSection moduleEntry : moduleEntries) {
            moduleEntry.writeToElement(modulesElement);
        }
        // With the flag set the element is always appended, even when no entries were written into
        // it.
        if (wrapInElement) {
            parentElement.addContent(modulesElement);
        } else {
            attachElement(modulesElement, parentElement);
        }
    }

    @Override
    public void readFromElement(Element parentElement) {
        Element modulesElement = parentElement.getChild(MODULES_ELEMENT);
        // A missing element keeps the current entries; a present one replaces them, so reading
        // twice does not duplicate entries.
        if (modulesElement != null) {
            moduleEntries.clear();
            for (Element element : modulesElement.getChildren()) {
                ConfigSection elementConfig = createModule(element.getName());
                // createModule returns null for unknown element names, and those children are
                // skipped.
                if (elementConfig != null) {
                    elementConfig.readFromElement(element);
                    moduleEntries.add(elementConfig);
                }
            }
        }
    }

    @Nullable
    private ConfigSection createModule(String name) {
        ConfigSection result;
        // Matches on the child element name; each new entry gets the object returned by getConfig
        // as its project file.
        switch (name) {
            case DefaultModules.DEFAULT_MODULES_ELEMENT -> result = new DefaultModules(getConfig());
            case Module.MODULE_ELEMENT -> result = new Module(getConfig());
            case JmodFile.JMOD_ELEMENT -> result = new JmodFile(getConfig());
            case JmodDirectory.JMOD_DIRECTORY_ELEMENT -> result = new JmodDirectory(getConfig());
            default -> result = null;
        }
        
        return result;
    }

    public void rebasePaths(File fromPath, File toPath) {
        for (ConfigSection moduleEntry : moduleEntries) {
            // Only JmodFile and JmodDirectory extend PathEntry here; preset and module entries
            // have no location and are left alone.
            if (moduleEntry instanceof PathEntry) {
                PathEntry pe = (PathEntry) moduleEntry;
                // The location is read without evaluation, converted from fromPath to toPath by
                // resolveReference, and stored back.
                pe.setLocation(ProjectConfig.resolveReference(pe.resolveLocation(false), fromPath, toPath));
            }
        }
    }

    // Equality depends only on the entry lists, compared element by element in order, so
    // wrapInElement is ignored.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JreModules that = (JreModules) o;
        return Objects.equals(moduleEntries, that.moduleEntries);
    }

    public interface JreModule {
        String describe();
    }

    @XsdComplexType
    public static class DefaultModules extends ConfigSection implements JreModule {

        @XsdElementName
        @XsdDoc("Selects a predefined module baseline. Individual <module> entries layered on top add to or remove from this set.")
        private static final String DEFAULT_MODULES_ELEMENT = "defaultModules";
        @XsdDoc("Which preset module set to use as the baseline.")
        private static final String SET_ATTRIBUTE = "set";

        /**
         * Initial preset; because reading passes the current value as fallback, a fresh entry
         * keeps it when the set attribute is absent.
         */
        public static final ModulePreset DEFAULT_SET = ModulePreset.JRE;

        private ModulePreset preset = DEFAULT_SET;

        public DefaultModules(ProjectFile projectFile) {
            super(projectFile);
        }

        public ModulePreset getPreset() {
            return preset;
        }

        @Override
        protected boolean isPredefined() {
            return true;
        }

        public void setPreset(@NotNull ModulePreset preset) {
            firePropertyChange(SET_ATTRIBUTE, this.preset, preset);
            this.preset = preset;
        }

        @Override
        public String describe() {
            // Appends the preset key directly to the element name with no separator.
            return DEFAULT_MODULES_ELEMENT + preset.getKey();
        }

        @Override
        public void writeToElement(Element parentElement) {
            Element defaultModulesElement = new Element(DEFAULT_MODULES_ELEMENT);
            // The preset is cast to XMLEnum for writeEnumValue, so ModulePreset must implement
            // that interface or the cast fails.
            writeEnumValue(defaultModulesElement, SET_ATTRIBUTE, (XMLEnum) preset);
            attachElement(defaultModulesElement, parentElement);
        }

        @Override
        public void readFromElement(Element parentElement) {
            preset = (ModulePreset) readEnum(parentElement, SET_ATTRIBUTE, preset);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DefaultModules that = (DefaultModules) o;
            return preset == that.preset;
        }
    }

    @XsdComplexType
    public static class Module extends NamedElement implements JreModule {

        @XsdElementName
        @XsdDoc("A single JPMS module (e.g. 'java.sql') to add to or remove from the bundled JRE.")
        private static final String MODULE_ELEMENT = "module";
        @XsdDoc("When true, this module is removed from the baseline set instead of being added.")
        private static final String EXCLUDE_ATTRIBUTE = "exclude";

        public static final boolean DEFAULT_EXCLUDE = false;

        private boolean exclude = DEFAULT_EXCLUDE;

        public Module(ProjectFile projectFile) {
            super(projectFile, MODULE_ELEMENT);
        }

        public boolean isExclude() {
            return exclude;
        }

        public void setExclude(boolean exclude) {
            firePropertyChange(EXCLUDE_ATTRIBUTE, this.exclude, exclude);
            this.exclude = exclude;
        }

        @Override
        public String describe() {
            // For a name resolving to java.sql with exclude set this yields
            // "modulejava.sql#exclude"; included modules have no suffix.
            return MODULE_ELEMENT + getName(true) + (exclude ? "#exclude" : "");
        }

        @Override
        protected void writeChildren(Element parentElement) {
            super.writeChildren(parentElement);
            // Written after the inherited children, with DEFAULT_EXCLUDE passed as the default.
            writeBoolean(parentElement, EXCLUDE_ATTRIBUTE, exclude, DEFAULT_EXCLUDE);
        }

        @Override
        protected void readChildren(Element parentElement) {
            super.readChildren(parentElement);
            exclude = readBoolean(parentElement, EXCLUDE_ATTRIBUTE, exclude);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Module module = (Module) o;
            // Two modules are equal when getName(false) matches and both have the same exclude
            // flag.
            return Objects.equals(getName(false), module.getName(false)) && exclude == module.exclude;
        }
    }

    @XsdComplexType
    public static abstract class JmodEntry extends PathEntry implements JreModule {
        public JmodEntry(ProjectFile projectFile, String elementName) {
            super(projectFile, elementName);
        }

        /**
         * Resolves the location against "." and appends File.length(), so the string changes
         * whenever the size changes; a 1024-byte file at /opt/a.jmod gives "/opt/a.jmod1024". A
         * missing file contributes 0, and for a directory the value is whatever the platform
         * reports.
         */
        @NotNull
        protected String getSizeSignature() {
            String location = resolveAgainst(".");
            return location + new File(location).length();
        }
    }

    @XsdComplexType
    public static class JmodFile extends JmodEntry {

        @XsdElementName
        @XsdDoc("Additional .jmod file linked into the bundled JRE.")
        private static final String JMOD_ELEMENT = "jmod";

        public JmodFile(ProjectFile projectFile) {
            super(projectFile, JMOD_ELEMENT);
        }

        @Override
        public String describe() {
            // Element name followed by the size signature, for example "jmod/opt/a.jmod1024".
            return JMOD_ELEMENT + getSizeSignature();
        }
    }

    @XsdComplexType
    public static class JmodDirectory extends JmodEntry {

        @XsdElementName
        @XsdDoc("Directory of additional .jmod files linked into the bundled JRE.")
        private static final String JMOD_DIRECTORY_ELEMENT = "jmodDirectory";

        public JmodDirectory(ProjectFile projectFile) {
            super(projectFile, JMOD_DIRECTORY_ELEMENT);
        }

        @Override
        public String describe() {
            return JMOD_DIRECTORY_ELEMENT + getSizeSignature();
        }
    }


}
