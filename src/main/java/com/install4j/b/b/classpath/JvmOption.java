/*
 * Represents one line of the JVM options file, optionally limited to a Java version range, stored
 * as the version and line attributes of an options element. Both values are kept exactly as
 * entered and are resolved only on request through resolvePath, while equals, hashCode and
 * toString use the stored values.
 */
package com.install4j.b.b.classpath;

import com.welneria.internal.util.Copyable;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * One JVM option line, optionally restricted to a Java version range.
 */
@XsdComplexType
public class JvmOption extends ConfigSection implements Cloneable {
    @XsdElementName
    @XsdDoc("One line in the JVM options file produced for this launcher.")
    public static final String ELEMENT = "options";
    @XsdDoc("Java-version constraint for this option line (e.g. \"17+\", \"9-21\"); empty means apply for all versions.")
    public static final String VERSION = "version";
    public static final String LINE = "line";
    private String javaVersion = "";
    private String line = "";

    public JvmOption(ProjectFile projectFile) {
        super(projectFile);
    }

    public String getLine(boolean resolve) {
        return this.resolvePath(this.line, resolve);
    }

    public void setLine(String line) {
        this.firePropertyChange("line", this.line, line);
        this.line = line;
    }

    public String getJavaVersion(boolean resolve) {
        return this.resolvePath(this.javaVersion, resolve);
    }

    public void setJavaVersion(String javaVersion) {
        this.firePropertyChange("version", this.javaVersion, javaVersion);
        this.javaVersion = javaVersion;
    }

    @Override
    public void write(Element parent) {
        Element element = new Element("options");
        this.setAttribute(element, "version", this.javaVersion);
        this.setAttribute(element, "line", this.line);
        // Each option adds its own options element to the parent, so a list of options becomes
        // repeated sibling elements.
        parent.addContent(element);
    }

    @Override
    public void read(Element element) {
        // The current values are passed as fallbacks, and for a new option these are empty
        // strings.
        this.javaVersion = this.readAttribute(element, "version", this.javaVersion);
        this.line = this.readAttribute(element, "line", this.line);
    }

    /**
     * copy calls the inherited duplicate, not the override below, so the two do not recurse; that
     * override only narrows the return type by delegating back here.
     */
    public JvmOption copy() {
        return (JvmOption) super.duplicate();
    }

    protected JvmOption cloneOption() throws CloneNotSupportedException {
        return (JvmOption)super.clone();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            JvmOption option = (JvmOption)other;
            if (!this.javaVersion.equals(option.javaVersion)) {
                return false;
            } else {
                return this.line.equals(option.line);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using a multiplier of 31, so equal
        // options get equal hashes.
        int result = this.javaVersion.hashCode();
        result = 31 * result + this.line.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // For example, version 17+ and line -Xmx512m print as "17+: -Xmx512m"; with no version the
        // text starts with ": ".
        return this.javaVersion + ": " + this.line;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Routes through cloneOption, a protected hook that subclasses can override to change how
        // copies are made.
        return this.cloneOption();
    }

    @Override
    public Copyable duplicate() {
        return this.copy();
    }
}
