/*
 * Configures one service registration that points at a launcher by id, with a startup type, a
 * run-as account and a list of dependency names, and maps it to and from a service element.
 * writeElement builds that element and hands it to attachElement. readElement reads from the
 * element it is given and uses the current field values as fallbacks. The dependency list is owned
 * by this object: setDependencies copies its argument and getDependencies returns a read-only
 * view.
 */
package com.install4j.config.launcher2;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

/**
 * One {@code <uap5:Extension Category="windows.service"/>} entry. The
 * target is referenced by launcher id.
 */
@XsdComplexType
public class ServiceEntry extends ConfigSection {

    @XsdElementName
    public static final String ELEMENT_NAME = "service";

    @XsdDoc("Id of the install4j service launcher this entry configures.")
    @XsdRequired
    public static final String LAUNCHER_ID = "launcherId";

    @XsdDoc("Service@StartupType. Default auto.")
    public static final String STARTUP_TYPE = "startupType";

    @XsdDoc("Service@StartAccount. Default localSystem.")
    public static final String START_ACCOUNT = "startAccount";

    /**
     * Names of the nested dependency list: a dependencies wrapper holding one dependency element
     * per entry, with the value in its name attribute.
     */
    private static final String DEPENDENCIES = "dependencies";
    private static final String DEPENDENCY = "dependency";
    private static final String NAME = "name";

    /**
     * Used as initial values and as the defaults passed to writeEnumAttribute.
     */
    public static final StartupType DEFAULT_STARTUP_TYPE = StartupType.AUTO;
    public static final StartAccount DEFAULT_START_ACCOUNT = StartAccount.LOCAL_SYSTEM;

    /**
     * Starts empty; MsixMedia.readChildren drops entries whose launcher id is still empty after
     * reading.
     */
    private String launcherId = "";
    private StartupType startupType = DEFAULT_STARTUP_TYPE;
    private StartAccount startAccount = DEFAULT_START_ACCOUNT;
    private List<String> dependencies = new ArrayList<String>();

    public ServiceEntry(ProjectFile projectFile) {
        super(projectFile);
    }

    /**
     * Sets the field directly, so no property-change event is fired for this initial id.
     */
    public ServiceEntry(ProjectFile projectFile, String launcherId) {
        super(projectFile);
        this.launcherId = launcherId;
    }

    public String getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(String launcherId) {
        firePropertyChange(LAUNCHER_ID, this.launcherId, launcherId);
        this.launcherId = launcherId;
    }

    public StartupType getStartupType() {
        return startupType;
    }

    public void setStartupType(StartupType startupType) {
        firePropertyChange(STARTUP_TYPE, this.startupType, startupType);
        this.startupType = startupType;
    }

    public StartAccount getStartAccount() {
        return startAccount;
    }

    public void setStartAccount(StartAccount startAccount) {
        firePropertyChange(START_ACCOUNT, this.startAccount, startAccount);
        this.startAccount = startAccount;
    }

    public List<String> getDependencies() {
        // The view wraps the list held at the time of the call. Because setDependencies replaces
        // the field, a view obtained earlier keeps showing the old list, and any attempt to modify
        // a view throws UnsupportedOperationException.
        return Collections.unmodifiableList(dependencies);
    }

    public void setDependencies(List<String> dependencies) {
        // The copy keeps later changes to the caller's list out of this entry. A null argument
        // throws NullPointerException from the ArrayList constructor before any event is fired.
        ArrayList<String> newList = new ArrayList<String>(dependencies);
        firePropertyChange(DEPENDENCIES, this.dependencies, newList);
        this.dependencies = newList;
    }

    @Override
    public void writeElement(Element elem) {
        Element child = new Element(ELEMENT_NAME);
        // The launcher id is always written, even when empty, because no default is passed.
        writeRequiredString(child, LAUNCHER_ID, launcherId);
        writeEnumAttribute(child, STARTUP_TYPE, startupType, DEFAULT_STARTUP_TYPE);
        writeEnumAttribute(child, START_ACCOUNT, startAccount, DEFAULT_START_ACCOUNT);
        // An empty list omits the dependencies element. For ["a", "b"] the service element holds a
        // dependencies wrapper with two dependency elements, name="a" and name="b".
        if (!dependencies.isEmpty()) {
            Element dependenciesElement = new Element(DEPENDENCIES);
            for (String d : dependencies) {
                Element de = new Element(DEPENDENCY);
                writeRequiredString(de, NAME, d);
                dependenciesElement.addContent(de);
            }
            child.addContent(dependenciesElement);
        }
        attachElement(child, elem);
    }

    @Override
    public void readElement(Element elem) {
        // Each fallback is the current value, so absent attributes keep what the object already
        // held.
        launcherId = readAttribute(elem, LAUNCHER_ID, launcherId);
        startupType = (StartupType) readEnumAttribute(elem, STARTUP_TYPE, startupType);
        startAccount = (StartAccount) readEnumAttribute(elem, START_ACCOUNT, startAccount);
        // Cleared in place before reloading; dependency entries with an empty or missing name are
        // skipped.
        dependencies.clear();
        Element dependenciesElement = elem.getChild(DEPENDENCIES);
        if (dependenciesElement != null) {
            for (Element de : dependenciesElement.getChildren(DEPENDENCY)) {
                String d = readAttribute(de, NAME, "");
                if (!d.isEmpty()) {
                    dependencies.add(d);
                }
            }
        }
    }

    @Override
    protected boolean isListEntry() {
        return true;
    }

}
