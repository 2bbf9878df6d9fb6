/*
 * Holds an ordered list of classpath entries that is read from and written to a project XML
 * element whose name each subclass supplies through getTagName. readXml clears the list and
 * rebuilds it by mapping each child element's name to one of five nested entry kinds, dropping
 * unknown names. writeXml emits the children in the same order. getExpandedEntries either returns
 * the live list or builds a new one in which each CompilerVariable is replaced by one Archive per
 * path its value resolves to. onChildAdded is a hook run on children before they are read, written
 * or expanded.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType(isAbstract = true)
@XsdContainsChildren({
        ClassPathList.ScanDirectory.class,
        ClassPathList.Directory.class,
        ClassPathList.Archive.class,
        ClassPathList.EnvVar.class,
        ClassPathList.CompilerVariable.class
})
public abstract class ClassPathList extends ConfigSection {
    // Property name used by fireElementsChanged to report any change to the list.
    public static final String elementsTag = "elements";

    // Live list in document order; getExpandedEntries(false) hands it out directly, so callers
    // that edit it change what writeXml emits.
    private List<ConfigSection> children = new ArrayList<>();

    // Name of the wrapper element that readXml looks up and writeXml creates; both use this one
    // value, so a subclass returning different names would read back an empty list.
    protected abstract String getTagName();

    public ClassPathList(ProjectFile config) {
        super(config);
    }

    /**
     * @param expandCompilerVariables whether compiler variables should be expanded or not
     * @return the expanded or unexpanded list of entries.
     */
    public List<ConfigSection> getExpandedEntries(boolean expandCompilerVariables) {
        // Expansion builds a fresh list so the stored entries, including each CompilerVariable,
        // stay unchanged; other children are copied into it by reference.
        if (expandCompilerVariables) {
            List<ConfigSection> tmp = new ArrayList<>(children.size());
            for (ConfigSection child : children) {
                // The hook runs for every child on each expansion, so it may see the same child
                // many times.
                onChildAdded(child);
                if (child instanceof CompilerVariable) {
                    CompilerVariable compilerVariable = (CompilerVariable) child;
                    String variableName = compilerVariable.getName(true);

                    // The variable is resolved through the project options and split on its
                    // expanded separator, which String.split treats as a regular expression; e.g.
                    // separator ';' and value 'lib/a.jar;lib/b.jar' yield two entries.
                    String[] pathConfigEntry = getConfig().getProjectOptions().resolveValue("${compiler:" + variableName + "}").split(compilerVariable.resolveSeparator(true));
                    for (String fileName : pathConfigEntry) {
                        File tmpFile = new File(fileName);
                        // Only relative paths are accepted; an absolute one aborts the whole
                        // expansion with a RuntimeException naming the variable.
                        if (tmpFile.isAbsolute())
                            throw new RuntimeException("Class path entry " + tmpFile + " in compiler variable " + variableName + " is not relative.");

                        String location;
                        // With the prefix option on, directories in the entry are dropped and only
                        // the file name is kept under the expanded prefix: prefix 'lib' and entry
                        // 'build/a.jar' give 'lib' plus the platform separator plus 'a.jar', and
                        // an empty prefix gives just 'a.jar'; without the option the entry is used
                        // verbatim.
                        if (compilerVariable.isUseRelativePrefix()) {
                            String relativePrefix = compilerVariable.resolveRelativePrefix(true);
                            if (relativePrefix.isEmpty()) location = tmpFile.getName();
                            else location = new File(relativePrefix, tmpFile.getName()).getPath();
                        } else location = fileName;

                        // Each path becomes a new Archive that copies the variable's failOnError,
                        // so one flag governs every jar produced from that variable.
                        Archive classPathJar = new Archive(getConfig());
                        classPathJar.setLocation(location);
                        classPathJar.setFailOnError(compilerVariable.isFailOnError());
                        tmp.add(classPathJar);
                    }

                } else tmp.add(child);
            }
            return tmp;
        } else {
            // Unexpanded mode returns the stored list itself, not a copy.
            return children;
        }
    }

    public void fireElementsChanged() {
        // Old value false and new value true always differ, so the event is fired whatever changed
        // in the list.
        firePropertyChange(elementsTag, false, true);
    }

    @Override
    public void writeXml(Element parent) {
        Element e = new Element(getTagName());
        for (ConfigSection child : children) {
            onChildAdded(child);
            child.writeXml(e);
        }
        appendElement(e, parent);
    }

    @Override
    public void readXml(Element project) {
        // Clearing first makes reading replace rather than merge; if the wrapper element is absent
        // the list stays empty.
        children.clear();
        Element elementsElement = project.getChild(getTagName());
        if (elementsElement != null) {
            for (Iterator<Element> iterator = elementsElement.getChildren().iterator(); iterator.hasNext(); ) {
                Element e = iterator.next();
                ConfigSection child = createChild(e);
                // Unrecognized elements yield null and are dropped here, so they are not written
                // back by the next writeXml.
                if (child != null) children.add(child);
            }
        }
    }

    // Switch labels must be compile-time constants, which each nested class's static final String
    // tagName satisfies; the default branch returns null for any other name.
    private ConfigSection createChild(Element e) {
        ConfigSection configSection;
        switch (e.getName()) {
            case ScanDirectory.tagName:
                configSection = new ScanDirectory(getConfig());
                break;
            case Directory.tagName:
                configSection = new Directory(getConfig());
                break;
            case Archive.tagName:
                configSection = new Archive(getConfig());
                break;
            case EnvVar.tagName:
                configSection = new EnvVar(getConfig());
                break;
            case CompilerVariable.tagName:
                configSection = new CompilerVariable(getConfig());
                break;
            default:
                configSection = null;
                break;
        }
        if (configSection != null) {
            // The hook runs before readXml, so a subclass can prepare the child before its
            // attributes are loaded.
            onChildAdded(configSection);
            configSection.readXml(e);
        }
        return configSection;
    }

    // No-op by default; called from reading, writing and expansion, so an override must tolerate
    // repeated calls for the same child.
    protected void onChildAdded(ConfigSection configSection) {
    }

    // Directory entry to be scanned for jars; location and failOnError handling come from
    // FailOnErrorEntry, this class only fixes the tag.
    @XsdComplexType
    public static class ScanDirectory extends FailOnErrorEntry {
        @XsdElementName
        @XsdDoc(value = "All jar files in the directory at location are added to the classpath/module-path at runtime (non-recursive scan).", product = "exe4j")
        private static final String tagName = "scanDirectory";

        public ScanDirectory(ProjectFile config) {
            super(config, tagName);
        }
    }

    @XsdComplexType
    public static class Directory extends FailOnErrorEntry {
        @XsdElementName
        @XsdDoc(value = "Directory at location is added to the classpath/module-path (loose .class files).", product = "exe4j")
        private static final String tagName = "directory";

        public Directory(ProjectFile config) {
            super(config, tagName);
        }
    }

    // Single-archive entry; getExpandedEntries also creates these from compiler variables.
    @XsdComplexType
    public static class Archive extends FailOnErrorEntry {
        @XsdElementName
        @XsdDoc(value = "Single jar/zip file at location.", product = "exe4j")
        private static final String tagName = "archive";

        public Archive(ProjectFile config) {
            super(config, tagName);
        }
    }

    // Base for name-based entries that also carry failOnError; it extends NamedElement rather than
    // PathEntry, so the flag is stored through the writeChildren and readChildren hooks instead of
    // the path hooks.
    @XsdComplexType(isAbstract = true)
    public static abstract class FailableBase extends NamedElement implements FailOnErrorToggle {
        public static final String failOnErrorAttr = "failOnError";
        /**
         * Used both to initialize the field and as the default passed to writeBoolean.
         */
        private static final boolean defaultFailOnError = true;
        private boolean failOnError = defaultFailOnError;

        public FailableBase(ProjectFile config, String configKey) {
            super(config, configKey);
        }

        @Override
        public boolean isFailOnError() {
            return failOnError;
        }

        @Override
        public void setFailOnError(boolean failOnError) {
            // The event carries old and new values and is fired before the field is assigned.
            firePropertyChange(failOnErrorAttr, this.failOnError, failOnError);
            this.failOnError = failOnError;
        }

        @Override
        protected void writeChildren(Element e) {
            writeBoolean(e, failOnErrorAttr, failOnError, defaultFailOnError);
        }

        @Override
        protected void readChildren(Element e) {
            // The current value is the fallback when the attribute is missing, so an element
            // without it keeps true on a fresh instance.
            failOnError = readBoolean(e, failOnErrorAttr, failOnError);
        }
    }

    @XsdComplexType
    public static class EnvVar extends FailableBase {
        @XsdElementName
        @XsdDoc(value = "Environment variable named name is treated as a path-list and each entry added to the classpath at runtime.", product = "exe4j")
        private static final String tagName = "envVar";

        public EnvVar(ProjectFile config) {
            super(config, tagName);
        }
    }

    // Entry naming a compiler variable that getExpandedEntries splits into separate archives;
    // separator and relativePrefix are stored unexpanded and resolved on demand.
    @XsdComplexType
    public static class CompilerVariable extends FailableBase {
        @XsdElementName
        @XsdDoc(value = "Compiler variable named name resolves at build time to a path-list (split on separator); each entry becomes one classpath jar.", product = "exe4j")
        private static final String tagName = "variable";
        private static final String separatorAttr = "separator";
        private static final String useRelativePrefixAttr = "useRelativePrefix";
        private static final String relativePrefixAttr = "relativePrefix";

        /**
         * The default separator is itself a compiler-variable reference, so it becomes a usable
         * delimiter only through resolveSeparator(true).
         */
        private static final String defaultSeparator = "${compiler:sys.pathlistSeparator}";
        private static final boolean defaultUseRelativePrefix = false;
        private static final String defaultRelativePrefix = "";

        private String separator = defaultSeparator;
        private boolean useRelativePrefix = defaultUseRelativePrefix;
        private String relativePrefix = defaultRelativePrefix;

        public CompilerVariable(ProjectFile config) {
            super(config, tagName);
        }

        /**
         * Passing false returns the stored form; getExpandedEntries always asks for the expanded
         * one.
         */
        public String resolveSeparator(boolean expand) {
            return resolvePath(separator, expand);
        }

        public void setSeparator(String separator) {
            firePropertyChange(separatorAttr, this.separator, separator);
            this.separator = separator;
        }

        public boolean isUseRelativePrefix() {
            return useRelativePrefix;
        }

        public void setUseRelativePrefix(boolean useRelativePrefix) {
            firePropertyChange(useRelativePrefixAttr, this.useRelativePrefix, useRelativePrefix);
            this.useRelativePrefix = useRelativePrefix;
        }

        public String resolveRelativePrefix(boolean expand) {
            return resolvePath(relativePrefix, expand);
        }

        public void setRelativePrefix(String relativePrefix) {
            firePropertyChange(relativePrefixAttr, this.relativePrefix, relativePrefix);
            this.relativePrefix = relativePrefix;
        }

        @Override
        protected void writeChildren(Element e) {
            // The super call persists failOnError on the same element; omitting it would lose the
            // flag on save and load.
            super.writeChildren(e);
            writeString(e, separatorAttr, separator, defaultSeparator);
            writeBoolean(e, useRelativePrefixAttr, useRelativePrefix, defaultUseRelativePrefix);
            writeString(e, relativePrefixAttr, relativePrefix, defaultRelativePrefix);
        }

        @Override
        protected void readChildren(Element e) {
            super.readChildren(e);
            separator = readString(e, separatorAttr, separator);
            useRelativePrefix = readBoolean(e, useRelativePrefixAttr, useRelativePrefix);
            relativePrefix = readString(e, relativePrefixAttr, relativePrefix);
        }
    }

}
