/*
 * Configures the .vmoptions file generated beside a launcher: a generation mode, literal content,
 * an overwrite policy and a Unix file mode string. Setters and reset fire property changes before
 * assigning. writeExtras nests everything in a vmOptionsFile child of the given element, and
 * readExtras reads that same child back. When the child is absent, readExtras leaves the object
 * unchanged. copy and clone both produce a shallow clone.
 */
package com.install4j.config.launcher;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.distribution.OverwriteMode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class VmOptionsFile extends ConfigSection implements Cloneable {

    @XsdElementName
    @XsdDoc("User-editable .vmoptions file shipped next to the launcher. Lets end users add JVM arguments without modifying the launcher itself. \u2192 doc/concepts/launchers.md (VM options)")
    private static final String ELEMENT_NAME = "vmOptionsFile";

    @XsdDoc("How the .vmoptions file is generated. The `content` element is used when mode=\"content\".")
    private static final String MODE_KEY = "mode";

    @XsdDoc("Overwrite policy for the file on update installs. `never` preserves user edits.")
    private static final String OVERWRITE_MODE_KEY = "overwriteMode";

    @XsdDoc("Octal Unix permission mode for the .vmoptions file (e.g. '644').")
    private static final String FILE_MODE_KEY = "fileMode";

    @XsdDoc("Initial contents of the .vmoptions file as plain text. Used when mode=\"content\".")
    private static final String CONTENT_KEY = "content";

    private static final VmOptionsFileMode DEFAULT_MODE = VmOptionsFileMode.TEMPLATE;
    private static final String EMPTY_CONTENT = "";
    private static final OverwriteMode DEFAULT_OVERWRITE_MODE = OverwriteMode.NEVER;
    /**
     * Kept as a string such as "644" and not parsed here.
     */
    private static final String DEFAULT_FILE_MODE = "644";

    private VmOptionsFileMode mode = DEFAULT_MODE;
    private String content = EMPTY_CONTENT;
    private OverwriteMode overwriteMode = DEFAULT_OVERWRITE_MODE;
    private String fileMode = DEFAULT_FILE_MODE;

    public VmOptionsFile(ProjectFile config) {
        super(config);
    }

    @Override
    public void reset() {
        // Going through the setters means listeners see a change event for every field that is
        // reset.
        setMode(DEFAULT_MODE);
        setContent(EMPTY_CONTENT);
        setOverwriteMode(DEFAULT_OVERWRITE_MODE);
        setFileMode(DEFAULT_FILE_MODE);
    }

    public VmOptionsFileMode getMode() {
        return mode;
    }

    public void setMode(VmOptionsFileMode mode) {
        firePropertyChange(MODE_KEY, this.mode, mode);
        this.mode = mode;
    }

    public String getContent(boolean resolvePaths) {
        return resolvePath(content, resolvePaths);
    }

    public void setContent(String content) {
        firePropertyChange(CONTENT_KEY, this.content, content);
        this.content = content;
    }

    public OverwriteMode getOverwriteMode() {
        return overwriteMode;
    }

    public void setOverwriteMode(OverwriteMode overwriteMode) {
        firePropertyChange(OVERWRITE_MODE_KEY, this.overwriteMode, overwriteMode);
        this.overwriteMode = overwriteMode;
    }

    public String getFileMode() {
        return fileMode;
    }

    public void setFileMode(String fileMode) {
        firePropertyChange(FILE_MODE_KEY, this.fileMode, fileMode);
        this.fileMode = fileMode;
    }

    @Override
    public void readExtras(Element e) {
        // With no vmOptionsFile child nothing is read, so the current values remain rather than
        // the defaults.
        Element vmOptsFileElement = e.getChild(ELEMENT_NAME);
        if (vmOptsFileElement == null) {
            return;
        }
        // Each read falls back to the current field value, not the constant default, so a value
        // missing from the element keeps whatever the object held before.
        mode = (VmOptionsFileMode)readEnum(vmOptsFileElement, MODE_KEY, mode);
        overwriteMode = (OverwriteMode)readEnum(vmOptsFileElement, OVERWRITE_MODE_KEY, overwriteMode);
        fileMode = readString(vmOptsFileElement, FILE_MODE_KEY, fileMode);
        // Content is replaced only when a content child exists; an empty content element sets it
        // to an empty string.
        Element contentElement = vmOptsFileElement.getChild(CONTENT_KEY);
        if (contentElement != null) {
            content = contentElement.getText();
        }
    }

    @Override
    public void writeExtras(Element e) {
        Element vmOptsFileElement = new Element(ELEMENT_NAME);
        // The three scalar values are written together with their defaults. The content element,
        // by contrast, is always created and appended, even when content is empty.
        writeEnum(vmOptsFileElement, MODE_KEY, mode, DEFAULT_MODE);
        writeEnum(vmOptsFileElement, OVERWRITE_MODE_KEY, overwriteMode, DEFAULT_OVERWRITE_MODE);
        writeString(vmOptsFileElement, FILE_MODE_KEY, fileMode, DEFAULT_FILE_MODE);
        Element contentElement = new Element(CONTENT_KEY);
        contentElement.setText(content);
        appendElement(contentElement, vmOptsFileElement);
        appendElement(vmOptsFileElement, e);
    }

    protected VmOptionsFile copy() {
        try {
            // Shallow: the enum and string fields are shared with the copy, which is enough
            // because strings and enum constants are immutable.
            return (VmOptionsFile) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
