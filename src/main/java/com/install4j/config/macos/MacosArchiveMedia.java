/*
 * Holds the settings of a single-bundle archive media set: the launcher id, whether and how a
 * setup app runs, and a list of launchd service entries, on top of the archive and DMG settings
 * inherited from MacosMediaBase. Each setter fires a change event with the old and new value
 * before it assigns the field. readChildren and writeChildren first let the superclass handle its
 * part, then handle the four attributes and a child container holding one element per service
 * entry. createCompiler hands this object to a MacosSingleBundleCompiler, which produces the
 * output.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.macos.MacosSingleBundleCompiler;
import com.install4j.config.media.MacosPlatformMedia;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Single-bundle archive media set. It adds launcher selection, an optional setup app run from the
 * launcher, and launchd service entries.
 */
@XsdComplexType
public class MacosArchiveMedia extends MacosMediaBase implements MacosPlatformMedia {

    @XsdElementName
    @XsdDoc("macOS single-bundle archive media set: produces a .tgz containing a single launcher's .app bundle, optionally configured to run an installer setup app on first launch. → doc/concepts/mediaFiles.md (macOS)")
    public static final String ELEMENT_NAME = "macosArchive";
    /**
     * Name of the child element that wraps the service entries; readChildren and writeChildren
     * both use it, so the two stay in step.
     */
    private static final String SERVICE_MANAGEMENT_ELEMENT = "serviceManagement";
    private static final String DISPLAY_NAME = "macOS Single Bundle Archive";

    @XsdDoc("When true, the launcher invokes a setup application on first start instead of the regular launcher payload.")
    private static final String EXECUTE_SETUP_APP_KEY = "executeSetupApp";

    @XsdDoc("Id of the installer application launched as setup; effective when executeSetupApp=true.")
    private static final String SETUP_APP_ID_KEY = "setupAppId";

    @XsdDoc("When true, the setup application runs in a separate process detached from the launcher.")
    private static final String SETUP_LAUNCH_IN_NEW_PROCESS_KEY = "setupLaunchInNewProcess";

    /**
     * Each default is both a field's starting value and the value passed to writeAttribute beside
     * the current value.
     */
    private static final String DEFAULT_LAUNCHER_ID = "";

    private static final String DEFAULT_SETUP_APP_ID = "";
    private static final boolean DEFAULT_EXECUTE_SETUP_APP = false;
    private static final boolean DEFAULT_SETUP_LAUNCH_IN_NEW_PROCESS = false;

    /**
     * readChildren uses the current value as the fallback, so a project file without one of these
     * attributes leaves the field at its starting default.
     */
    private String launcherId = DEFAULT_LAUNCHER_ID;
    private boolean executeSetupApp = DEFAULT_EXECUTE_SETUP_APP;
    private String setupAppId = DEFAULT_SETUP_APP_ID;
    private boolean setupLaunchInNewProcess = DEFAULT_SETUP_LAUNCH_IN_NEW_PROCESS;

    /**
     * The getter returns this list itself, and the setter stores the given list without copying
     * it, so callers share the instance.
     */
    private List<LaunchdService> serviceManagementEntries = new ArrayList<>();

    /**
     * Only the element name is set here; the display name is applied later by initDefaults.
     */
    public MacosArchiveMedia(ProjectFile project) {
        super(project, ELEMENT_NAME);
    }

    @Override
    public void initDefaults() {
        setName(DISPLAY_NAME);
    }

    @Override
    public String getLauncherId() {
        return launcherId;
    }

    @Override
    public void setLauncherId(String launcherId) {
        // The literal property name matches the XML attribute used in readChildren and
        // writeChildren.
        firePropertyChange("launcherId", this.launcherId, launcherId);
        this.launcherId = launcherId;
    }

    public boolean isExecuteSetupApp() {
        return executeSetupApp;
    }

    public void setExecuteSetupApp(boolean executeSetupApp) {
        // The key constant doubles as the property name, so listeners see the same name as the XML
        // attribute.
        firePropertyChange(EXECUTE_SETUP_APP_KEY, this.executeSetupApp, executeSetupApp);
        this.executeSetupApp = executeSetupApp;
    }

    public String getSetupAppId() {
        return setupAppId;
    }

    public void setSetupAppId(String setupAppId) {
        firePropertyChange(SETUP_APP_ID_KEY, this.setupAppId, setupAppId);
        this.setupAppId = setupAppId;
    }

    public boolean isSetupLaunchInNewProcess() {
        return setupLaunchInNewProcess;
    }

    public void setSetupLaunchInNewProcess(boolean setupLaunchInNewProcess) {
        firePropertyChange(SETUP_LAUNCH_IN_NEW_PROCESS_KEY, this.setupLaunchInNewProcess, setupLaunchInNewProcess);
        this.setupLaunchInNewProcess = setupLaunchInNewProcess;
    }

    public List<LaunchdService> getServiceManagementEntries() {
        return serviceManagementEntries;
    }

    public void setServiceManagementEntries(List<LaunchdService> serviceManagementEntries) {
        // The list given here is the one a later readChildren clears and refills, so a caller
        // holding it sees its contents replaced on load.
        this.serviceManagementEntries = serviceManagementEntries;
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder builder) {
        // Each call builds a new compiler bound to this media set and the given builder.
        return new MacosSingleBundleCompiler(this, builder);
    }

    @Override
    protected void readChildren(Element mediaSetElement) {
        // The superclass reads its own attributes first; the attributes below are read afterwards.
        super.readChildren(mediaSetElement);
        // The literal "launcherId" is used for reading, writing and the change event; all three
        // must stay equal.
        launcherId = readStringAttribute(mediaSetElement, "launcherId", launcherId);
        // Fields are assigned directly instead of through the setters, so loading fires no change
        // events.
        executeSetupApp = readBooleanAttribute(mediaSetElement, EXECUTE_SETUP_APP_KEY, executeSetupApp);
        setupAppId = readStringAttribute(mediaSetElement, SETUP_APP_ID_KEY, setupAppId);
        setupLaunchInNewProcess = readBooleanAttribute(mediaSetElement, SETUP_LAUNCH_IN_NEW_PROCESS_KEY, setupLaunchInNewProcess);
        // Cleared first so that loading into an object that already has entries replaces them
        // instead of appending.
        serviceManagementEntries.clear();
        // If the container element is missing, the list stays empty.
        Element serviceManagementElement = mediaSetElement.getChild(SERVICE_MANAGEMENT_ELEMENT);
        if (serviceManagementElement != null) {
            // Entries are added in document order, and writeChildren writes them back in list
            // order, so a save and load keeps their order.
            for (Element serviceEl : serviceManagementElement.getChildren()) {
                // Elements for which LaunchdService.create yields an empty Optional are skipped
                // silently.
                LaunchdService.create(serviceEl, getProject()).ifPresent(serviceManagementEntries::add);
            }
        }
    }

    @Override
    protected void writeChildren(Element mediaSetElement) {
        // The superclass writes its attributes first, so these follow them on the same element.
        super.writeChildren(mediaSetElement);
        writeAttribute(mediaSetElement, "launcherId", launcherId, DEFAULT_LAUNCHER_ID);
        writeAttribute(mediaSetElement, EXECUTE_SETUP_APP_KEY, executeSetupApp, DEFAULT_EXECUTE_SETUP_APP);
        writeAttribute(mediaSetElement, SETUP_APP_ID_KEY, setupAppId, DEFAULT_SETUP_APP_ID);
        writeAttribute(mediaSetElement, SETUP_LAUNCH_IN_NEW_PROCESS_KEY, setupLaunchInNewProcess, DEFAULT_SETUP_LAUNCH_IN_NEW_PROCESS);
        // The container is written only when there is at least one entry. An empty list saves as
        // no element and loads back as empty.
        if (!serviceManagementEntries.isEmpty()) {
            Element entriesContainer = new Element(SERVICE_MANAGEMENT_ELEMENT);
            for (LaunchdService serviceManagementEntry : serviceManagementEntries) {
                // Each entry adds its own XML to the container; this method does not fix that
                // element's shape.
                serviceManagementEntry.writeXml(entriesContainer);
            }
            // The container is attached only after all entries have been written into it.
            addChild(entriesContainer, mediaSetElement);
        }
    }
}
