/*
 * A top-level DMG entry that is a symbolic link with a target path. It is positioned like other
 * icon-located items through IconLocationSetting and serialized under the symlink element.
 */
package com.install4j.config.macos;

import com.welneria.internal.gui.StyledLabelUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class Symlink extends IconLocationSetting {
    @XsdElementName
    @XsdDoc("Symbolic link placed at the top level of the DMG. Commonly used to add an /Applications shortcut so users can drag-and-drop the .app to install.")
    public static final String SYMLINK_ELEMENT = "symlink";

    @XsdDoc("Target path of the symbolic link (e.g. '/Applications').")
    @XsdRequired
    public static final String TARGET_KEY = "target";

    /**
     * Empty until set. The getter expands it like other paths when asked to resolve variables.
     */
    private String target = "";

    public Symlink(ProjectFile projectFile) {
        super(projectFile, SYMLINK_ELEMENT);
    }

    public String getTarget(boolean resolveVariables) {
        return expandPath(target, resolveVariables);
    }

    public void setTarget(String target) {
        recordChange(TARGET_KEY, this.target, target);
        this.target = target;
    }

    /**
     * The inherited children are written first and the target after them. Unlike the other keys in
     * these classes, no default is passed with the target.
     */
    @Override
    protected void writeChildren(Element el) {
        super.writeChildren(el);
        writeString(el, TARGET_KEY, target);
    }

    @Override
    protected void readChildren(Element el) {
        super.readChildren(el);
        target = readString(el, TARGET_KEY, target);
    }

    @Override
    public String toString() {
        // Shows the escaped raw target followed by the icon description, inside a bracketed
        // suffix.
        return super.toString() + " {[target " + StyledLabelUtil.escape(target) + getIconVerbose() + "]:f:(128,128,128)}";
    }
}
