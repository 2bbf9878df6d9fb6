/*
 * Holds which media sets a build covers and a set of build flags, keeps them in step with the
 * project's XML, and renders them for a summary report. Each setter fires a change event under the
 * matching tag name, so registered listeners learn of edits. The selection is stored as media set
 * ids rather than objects and is resolved against the project's installers each time
 * getSelectedMediaSets runs, which getMediaFilesHtml relies on when writeSummary builds its table.
 * writeToElement and readFromElement mirror each other: flags are attributes of a buildOptions
 * child, and the selection is a list of mediaSet children under a buildIds child.
 */
package com.install4j.config;

import com.welneria.internal.text.HtmlUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdMergesIntoCaller;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.steps.BuildStep;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.DslScope;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Persisted settings for building media files.
 */
@DslScope
@XsdComplexType
public class MediaBuildSettings extends ConfigSection {

    /**
     * Tag names serve both as XML element or attribute names and as property names in change
     * events, so renaming one changes the stored format and what listeners receive.
     */
    @XsdElementName
    @XsdDoc("Selection of media sets to build and persistent build flags. \u2192 doc/concepts/build.md")
    private static final String buildIdsTag = "buildIds";
    private static final String mediaSetTag = "mediaSet";

    @XsdDoc("When true, all media sets are built. When false, only the explicitly listed entries are built. \u2192 doc/concepts/build.md")
    private static final String buildAllTag = "buildAll";
    @XsdDoc("Reference to a media set's id. Effective only when buildAll=false.")
    private final static String refIdTag = "refId";

    private static final String buildOptionsTag = "buildOptions";

    public static final String verboseTag = "verbose";
    @XsdDoc("When true, the build skips re-running steps whose inputs haven't changed. Faster but less robust against tooling changes; off by default for release builds.")
    public static final String fasterTag = "faster";
    @XsdDoc("When true, JRE bundling is skipped (no JREs are downloaded or embedded into installers). Useful for fast iteration during development. \u2192 doc/concepts/jreBundles.md")
    public static final String disableJreBundlingTag = "disableJreBundling";
    @XsdDoc("When true, code signing is skipped. \u2192 doc/concepts/codeSigning.md")
    public static final String disableSigningTag = "disableSigning";
    @XsdDoc("When true, the produced installers run in debug mode with extra logging.")
    public static final String debugTag = "debug";
    @XsdDoc("When true, macOS notarization is skipped (DMG/PKG only). Notarization requires a signed and online build, so this flag is useful for offline iteration. \u2192 doc/concepts/codeSigning.md")
    public static final String disableNotarizationTag = "disableNotarization";

    /**
     * buildAll starts true while every other flag starts false; these defaults are also passed to
     * writeBooleanAttribute alongside each value.
     */
    private static final boolean defaultTrueFlag = true;
    private static final boolean defaultVerbose = false;
    private static final boolean defaultFaster = false;
    private static final boolean defaultDisableSigning = false;
    private static final boolean defaultDisableJreBundling = false;
    private static final boolean defaultDebug = false;
    private static final boolean defaultDisableNotarization = false;

    private boolean buildAll = defaultTrueFlag;
    /**
     * Ids of the chosen media sets, in the order they were set or read; setBuildAll never touches
     * this list, so the selection survives while buildAll is true.
     */
    private ArrayList<String> selectedIds;
    private boolean verbose = defaultVerbose;
    private boolean faster = defaultFaster;
    private boolean disableSigning = defaultDisableSigning;
    private boolean disableJreBundling = defaultDisableJreBundling;
    private boolean debug = defaultDebug;
    private boolean disableNotarization = defaultDisableNotarization;

    public MediaBuildSettings(ProjectFile projectFile) {
        super(projectFile);
        selectedIds = new ArrayList<String>();
    }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        addChangeListener(propertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        removeChangeListener(propertyChangeListener);
    }

    public boolean isBuildAll() {
        return buildAll;
    }

    /**
     * The event carries the old and new values explicitly and fires before the field is assigned,
     * so the field still holds the old value during dispatch; every setter below follows the same
     * order.
     */
    public void setBuildAll(boolean buildAll) {
        firePropertyChange(buildAllTag, this.buildAll, buildAll);
        this.buildAll = buildAll;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        firePropertyChange(verboseTag, this.verbose, verbose);
        this.verbose = verbose;
    }

    public boolean isFaster() {
        return faster;
    }

    public void setFaster(boolean faster) {
        firePropertyChange(fasterTag, this.faster, faster);
        this.faster = faster;
    }

    public boolean isDisableSigning() {
        return disableSigning;
    }

    public void setDisableSigning(boolean disableSigning) {
        firePropertyChange(disableSigningTag, this.disableSigning, disableSigning);
        this.disableSigning = disableSigning;
    }

    public boolean isDisableJreBundling() {
        return disableJreBundling;
    }

    public void setDisableJreBundling(boolean disableJreBundling) {
        firePropertyChange(disableJreBundlingTag, this.disableJreBundling, disableJreBundling);
        this.disableJreBundling = disableJreBundling;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        firePropertyChange(debugTag, this.debug, debug);
        this.debug = debug;
    }

    public boolean isDisableNotarization() {
        return disableNotarization;
    }

    public void setDisableNotarization(boolean disableNotarization) {
        firePropertyChange(disableNotarizationTag, this.disableNotarization, disableNotarization);
        this.disableNotarization = disableNotarization;
    }

    public void setSelectedMediaSets(List<InstallerConfigBase> installers) {
        // A copy is needed because the live list is cleared and refilled in place below. A null
        // argument simply empties the selection. The comparison is order-sensitive: going from ids
        // [a, b] to [b, a] fires an event, while [a, b] to [a, b] does not.
        ArrayList oldIds = (ArrayList) selectedIds.clone();
        selectedIds.clear();
        if (installers != null) {
            for (InstallerConfigBase installer : installers) {
                selectedIds.add(installer.getId());
            }
        }
        // the selection changed as a whole, so a fixed old/new pair forces the event
        if (!oldIds.equals(selectedIds)) {
            firePropertyChange(buildIdsTag, true, false);
        }
    }

    /**
     * Walks the project's installers and keeps those whose id is in the selection, so the result
     * follows project order, ids with no matching installer are dropped, and a repeated id still
     * yields its installer once. Requires getConfig() to return a ProjectConfig, since the cast
     * fails otherwise.
     */
    public List<InstallerConfigBase> getSelectedMediaSets() {
        ArrayList<InstallerConfigBase> result = new ArrayList<InstallerConfigBase>();
        for (InstallerConfigBase installer : ((ProjectConfig) getConfig()).getInstallers().getItems()) {
            if (selectedIds.contains(installer.getId())) {
                result.add(installer);
            }
        }
        return result;
    }

    @Override
    @XsdMergesIntoCaller
    public void writeToElement(Element element) {
        // The buildIds element is built even when buildAll is true or the selection is empty, and
        // mediaSet children are written in selection order.
        Element buildIds = new Element(buildIdsTag);
        writeBooleanAttribute(buildIds, buildAllTag, buildAll, defaultTrueFlag);
        for (String selectedId : selectedIds) {
            Element mediaSet = new Element(mediaSetTag);
            writeAttribute(mediaSet, refIdTag, selectedId);
            buildIds.addContent(mediaSet);
        }
        addChildElement(buildIds, element);

        Element buildOptions = new Element(buildOptionsTag);
        writeBooleanAttribute(buildOptions, verboseTag, verbose, defaultVerbose);
        writeBooleanAttribute(buildOptions, fasterTag, faster, defaultFaster);
        writeBooleanAttribute(buildOptions, disableSigningTag, disableSigning, defaultDisableSigning);
        writeBooleanAttribute(buildOptions, disableJreBundlingTag, disableJreBundling, defaultDisableJreBundling);
        writeBooleanAttribute(buildOptions, debugTag, debug, defaultDebug);
        writeBooleanAttribute(buildOptions, disableNotarizationTag, disableNotarization, defaultDisableNotarization);
        addChildElement(buildOptions, element);
    }

    @Override
    public void readFromElement(Element element) {
        // Clearing first means a missing buildIds element leaves an empty selection rather than
        // the previous one. Fields are assigned directly, so reading fires no change events.
        selectedIds.clear();
        Element buildIds = element.getChild(buildIdsTag);
        if (buildIds != null) {
            // Each flag passes its current value as the fallback; when the enclosing element is
            // absent the whole block is skipped and those fields keep their current values.
            buildAll = readBooleanAttribute(buildIds, buildAllTag, buildAll);
            List<Element> mediaSets = (List<Element>) buildIds.getChildren(mediaSetTag);
            for (Element mediaSet : mediaSets) {
                String refId = mediaSet.getAttributeValue(refIdTag);
                // mediaSet entries without a refId attribute are skipped instead of adding null to
                // the selection.
                if (refId != null) {
                    selectedIds.add(refId);
                }
            }
        }

        Element buildOptions = element.getChild(buildOptionsTag);
        if (buildOptions != null) {
            verbose = readBooleanAttribute(buildOptions, verboseTag, verbose);
            faster = readBooleanAttribute(buildOptions, fasterTag, faster);
            disableSigning = readBooleanAttribute(buildOptions, disableSigningTag, disableSigning);
            disableJreBundling = readBooleanAttribute(buildOptions, disableJreBundlingTag, disableJreBundling);
            debug = readBooleanAttribute(buildOptions, debugTag, debug);
            disableNotarization = readBooleanAttribute(buildOptions, disableNotarizationTag, disableNotarization);
        }
    }

    /**
     * The TableWriter calls open and close header, content and section in nested order around a
     * single two-column row whose second cell is raw HTML from getMediaFilesHtml.
     */
    public void writeSummary(PrintWriter printWriter, ProjectContext projectContext) {
        TableWriter.writeHeader(printWriter, projectContext.getStepRegistry().getTitle(BuildStep.class));
        TableWriter.startContent(printWriter);
        TableWriter.startSection(printWriter, null, null);
        TableWriter.writeTable(printWriter, new String[][]{
                new String[] {"Build media files", getMediaFilesHtml()}
        });
        TableWriter.endSection(printWriter);
        TableWriter.endContent(printWriter);
        TableWriter.writeFooter(printWriter);

    }

    /**
     * With buildAll true the text ignores the selection entirely. Otherwise each resolved media
     * set becomes an escaped list item, so an empty selection, or ids that match no installer,
     * produce an empty unordered list.
     */
    private String getMediaFilesHtml() {
        StringBuilder sb = new StringBuilder();
        if (buildAll) {
            sb.append("(all media files)");
        } else {
            sb.append("<ul>\n");
            for (InstallerConfigBase mediaSet : getSelectedMediaSets()) {
                sb.append("<li>");
                sb.append(HtmlUtil.escape(mediaSet.getName(false)));
                sb.append("</li>\n");
            }
            sb.append("</ul>\n");
        }
        return sb.toString();
    }
}
