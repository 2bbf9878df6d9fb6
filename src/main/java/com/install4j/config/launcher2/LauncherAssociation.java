package com.install4j.config.launcher2;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.welneria.xsdgen.api.XsdPolymorphicBase;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * Common base class for entries in {@link MsixMedia#getAssociations()}.
 * Two concrete records: {@link FileAssociation} (file-extension binding)
 * and {@link LauncherUrlHandler} (URL scheme binding). Each entry points
 * at a launcher by its id.
 */
@XsdComplexType
@XsdPolymorphicBase
public abstract sealed class LauncherAssociation extends ConfigSection
        permits FileAssociation, LauncherUrlHandler {

    /** Subclasses return their XML element name (fileAssociation / urlHandler). */
    protected abstract String getElementName();

    @XsdDoc("Id of the launcher that handles this association.")
    @XsdRequired
    public static final String LAUNCHER_ID = "launcherId";

    public static final String DEFAULT_LAUNCHER_ID = "";

    @XsdFillsElement
    protected abstract void writeContent(Element elem);

    protected abstract void readContent(Element elem);
    private String launcherId = DEFAULT_LAUNCHER_ID;

    protected LauncherAssociation(ProjectFile projectFile) {
        super(projectFile);
    }

    public String getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    @Override
    public void writeElement(Element elem) {
        // writeElement receives the parent and appends its own child element, while readElement
        // receives that child itself; MsixMedia.readConfig relies on this by passing each entry
        // element directly.
        Element child = new Element(getElementName());
        writeAttribute(child, LAUNCHER_ID, launcherId, DEFAULT_LAUNCHER_ID);
        writeContent(child);
        elem.addContent(child);
    }

    @Override
    public void readElement(Element elem) {
        // The default here must match the one given to writeAttribute, so that a written id reads
        // back unchanged.
        launcherId = readAttribute(elem, LAUNCHER_ID, DEFAULT_LAUNCHER_ID);
        readContent(elem);
    }
}
