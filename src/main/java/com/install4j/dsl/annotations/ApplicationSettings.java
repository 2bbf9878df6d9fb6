/*
 * Holds a project's application name and distribution source directory and maps them to one
 * application element in the project XML. Subclasses supply the events entry and the option
 * attributes and children. writeElement and readElement handle the shared attributes first, then
 * the options, then the optional extras. Setters fire property changes, and listeners added
 * through addChangeListener receive changes from both these settings and the events entry.
 */
package com.install4j.dsl.annotations;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdDocs;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.b.b.classpath.LanguageEntry;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

@XsdComplexType
public abstract class ApplicationSettings extends ConfigSection {
    @XsdDocs({
            @XsdDoc(value = "Application display name; used as the project's title and as a default in many derived strings (window title, registry keys, package metadata).", product = "install4j"),
            @XsdDoc(value = "Application display name; used as the project's title and as a default in many derived strings.", product = "exe4j")
    })
    public static final String NAME_ATTRIBUTE = "name";
    @XsdDocs({
            @XsdDoc(value = "Source root directory; classpath entries, file trees, icon paths and similar relative paths resolve against this. → doc/concepts/files.md", product = "install4j"),
            @XsdDoc(value = "Topmost directory under which all application files reside; classpath, files etc. resolve relative to this. → doc/wizard.md (Project types)", product = "exe4j")

    })
    public static final String DISTRIBUTION_SOURCE_DIR_ATTRIBUTE = "distributionSourceDir";

    @XsdElementName
    @XsdDocs({
            @XsdDoc(value = "Application identity (name, version, publisher) and project-wide build settings.", product = "install4j"),
            @XsdDoc(value = "→ doc/wizard.md (Project types)", product = "exe4j")
    })
    public static final String APPLICATION_ELEMENT = "application";

    private final static String EMPTY_NAME = "";
    private final static String EMPTY_SOURCE_DIR = "";

    private String name = EMPTY_NAME;
    private String distributionSourceDir = EMPTY_SOURCE_DIR;
    private LanguageEntry events;

    /**
     * Calls createEvents while this constructor runs, so an override sees subclass fields that are
     * not yet initialized.
     */
    protected ApplicationSettings(ProjectFile projectFile) {
        super(projectFile);
        events = createEvents();
    }

    protected abstract LanguageEntry createEvents();

    public ProjectFile getProjectFile() {
        return getConfig();
    }

    /**
     * Registers the listener on both this object and the events entry, so one listener hears about
     * both; remove it through removeChangeListener to detach it from both.
     */
    public void addChangeListener(PropertyChangeListener propertyChangeListener) {
        addPropertyChangeListener(propertyChangeListener);
        events.addPropertyChangeListener(propertyChangeListener);
    }

    public void removeChangeListener(PropertyChangeListener propertyChangeListener) {
        removePropertyChangeListener(propertyChangeListener);
        events.removePropertyChangeListener(propertyChangeListener);
    }

    public String getName(boolean substituteVars) {
        return resolvePath(name, substituteVars);
    }

    public void setName(String name) {
        // The event fires before the field changes, so a listener that calls getName during the
        // event still sees the old name.
        firePropertyChange(NAME_ATTRIBUTE, this.name, name);
        this.name = name;
    }

    public String getDistributionSourceDir() {
        return distributionSourceDir;
    }

    public void setDistributionSourceDir(String distributionSourceDir) {
        firePropertyChange(DISTRIBUTION_SOURCE_DIR_ATTRIBUTE, this.distributionSourceDir, distributionSourceDir);
        this.distributionSourceDir = distributionSourceDir;
    }

    /**
     * The directory that relative paths of the project are taken against.
     */
    public String getDirectoryPath() {
        // Unlike getName, this always resolves with variable substitution on.
        return resolvePath(distributionSourceDir, true);
    }

    public LanguageEntry getEvents() {
        return events;
    }

    @Override
    public void writeElement(Element parent) {
        Element application = new Element(APPLICATION_ELEMENT);

        // Both attributes are written with the empty string as their default value. Subclass
        // options and extras then add to the same element before it is attached to the parent.
        writeAttribute(application, NAME_ATTRIBUTE, name, EMPTY_NAME);
        writePathAttribute(application, DISTRIBUTION_SOURCE_DIR_ATTRIBUTE, distributionSourceDir, EMPTY_SOURCE_DIR);

        writeOptions(application);
        writeExtras(application);

        addChildElement(application, parent);
    }

    @Override
    public void readElement(Element element) {
        // When there is no application child, nothing changes. Otherwise each current value is the
        // fallback for a missing attribute, and options and extras are read in the order they are
        // written.
        Element application = element.getChild(APPLICATION_ELEMENT);
        if (application != null) {
            name = readAttribute(application, NAME_ATTRIBUTE, name);
            distributionSourceDir = readPathAttribute(application, DISTRIBUTION_SOURCE_DIR_ATTRIBUTE, distributionSourceDir);

            readOptions(application);
            readExtras(application);
        }
    }

    @XsdFillsElement
    protected abstract void writeOptions(Element application);

    protected abstract void readOptions(Element application);

    /**
     * Empty hooks; override both together so that whatever writeExtras adds, readExtras reads
     * back.
     */
    @XsdFillsElement
    protected void writeExtras(Element application) {}
    protected void readExtras(Element application) {}
}
