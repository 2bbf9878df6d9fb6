/*
 * Pairs the target path given to the superclass with a source file path on the build host. The
 * path is stored as typed and resolved only on request. It is persisted as a child element named
 * by FILE_KEY after the superclass data, and it is appended to the item's styled label in
 * toString.
 */
package com.install4j.config.macos;

import com.welneria.internal.gui.StyledLabelUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class SourceFileSetting extends TopLevelItem  {
    @XsdDoc("Source file path on the build host. May contain compiler variables.")
    @XsdRequired
    public static final String FILE_KEY = "file";

    private String sourcePath = "";

    public SourceFileSetting(ProjectFile project, String targetPath) {
        super(project, targetPath);
    }

    public String getSourcePath(boolean resolveVariables) {
        return resolvePath(sourcePath, resolveVariables);
    }

    public void setSourcePath(String sourcePath) {
        firePropertyChange(FILE_KEY, this.sourcePath, sourcePath);
        this.sourcePath = sourcePath;
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        // Unlike the attribute-based settings elsewhere in this package, the path is written as a
        // child element; readChildren reads it back from the same child and falls back to the
        // current value.
        writeChildString(element, FILE_KEY, sourcePath);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        sourcePath = readChildString(element, FILE_KEY, sourcePath);
    }

    /**
     * A hook for subclasses to add text inside the source bracket of toString; the base version
     * returns an empty string.
     */
    protected String getSourceSuffix() {
        return "";
    }

    @Override
    public String toString() {
        // The raw, unresolved source path is escaped with StyledLabelUtil before it goes into the
        // styled-label markup, so markup characters inside a path do not break the label.
        return super.toString() + " {[source " + StyledLabelUtil.escape(sourcePath) + getSourceSuffix() + "]:f:(128,128,128)}";
    }
}
