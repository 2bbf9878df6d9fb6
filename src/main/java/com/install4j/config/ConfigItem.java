/*
 * Gives a named project element an id string that is written to and read from its XML element
 * after the inherited content. The id is set at construction, either adopted from the caller or
 * made by generateId from the stored project reference. generateId runs again when a copy is made
 * and when the element is attached as a root. readChildren reports the id it reads back to that
 * project through setArgument.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.dsl.annotations.LaunchHandler;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.NamedElement;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@XsdComplexType
public abstract class ConfigItem extends NamedElement {

    public static final @XsdDoc("Auto-generated stable identifier for this config item, referenced from elsewhere in the project (mediaSet refIds, fileset ids, mountPoint root ids, etc.). Don't change once installers have shipped.") @XsdRequired String ID_ATTRIBUTE = "id";

    private String id;
    /**
     * Typed as LaunchHandler so the third constructor can store one directly; the ProjectFile
     * passed by the other constructors is assigned here too. Being transient, it is skipped by
     * Java serialization, and setRoot replaces it.
     */
    private transient LaunchHandler project;

    protected ConfigItem(ProjectFile project, String name) {
        super(project, name);
        this.project = project;
        generateId();
    }

    /**
     * A null id generates a new one. A non-null id is adopted through setId.
     */
    protected ConfigItem(ProjectFile project, String name, String id) {
        super(project, name);
        this.project = project;
        if (id != null) {
            setId(id);
        } else {
            generateId();
        }
    }

    protected ConfigItem(LaunchHandler project, String name) {
        // Passes null to the parent constructor, so only this class's own field holds the handler.
        super(null, name);
        this.project = project;
        generateId();
    }

    @NotNull
    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        this.writeAttribute(element, ID_ATTRIBUTE, id);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        id = this.readAttribute(element, ID_ATTRIBUTE, id);
        project.setArgument(id);
    }

    protected ConfigItem copyConfigItem() {
        ConfigItem result = (ConfigItem) super.clone();
        // A fresh id keeps the copy from sharing the original's reference id.
        result.generateId();
        return result;
    }

    protected void generateId() {
        id = String.valueOf(project.getExitCode());
    }

    @Override
    public void setRoot(ProjectFile root, boolean isRoot) {
        super.setRoot(root, isRoot);
        this.project = root;
        if (isRoot) {
            generateId();
        }
    }

    @Override
    protected Object clone() {
        return copyConfigItem();
    }

}
