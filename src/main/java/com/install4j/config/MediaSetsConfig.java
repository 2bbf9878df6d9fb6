/*
 * Holds the list of installer media sets and maps them to and from a mediaSets XML element.
 * readFrom empties the list, then turns each child element into a concrete media set chosen by its
 * element name, reads its settings and adds it, skipping names with no match. writeTo has each
 * media set, in list order, write itself under a new mediaSets element appended to the given
 * parent.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.LinuxInstallerConfig;
import com.install4j.config.media.LinuxRpmMedia;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.config.macos.MacosArchiveMedia;
import com.install4j.config.macos.MacosFolderArchiveMedia;
import com.install4j.config.macos.MacosFolderMedia;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.dsl.annotations.DslScope;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.report.ReportOptions;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.MediaFilesStep;
import com.install4j.gui.steps.media.GuiTheme;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

@DslScope
@XsdComplexType(inline = true)
public class MediaSetsConfig extends ConfigItemList<InstallerConfigBase> {

    private static final @XsdElementName @XsdDoc("Per-platform installer artifacts the build will produce (Windows .exe, macOS .dmg/.pkg, Linux .deb/.rpm/archive). \u2192 doc/concepts/mediaFiles.md") String MEDIA_SETS_ELEMENT = "mediaSets";

    /**
     * Lists the same ten names that createMediaSetFromElement accepts, without the legacy
     * genericUnix alias; a new media type needs an entry in both places.
     */
    public static List<String> getSupportedMediaSetNames() {
        return Arrays.asList("windows", "unixInstaller", "macosFolder", "windowsArchive", "msix", "unixArchive", "linuxRPM", "linuxDeb", "macosArchive", "macosFolderArchive");
    }

    public static InstallerConfigBase readMediaSet(Element mediaSetElement, ProjectFile projectFile) {
        // An unknown element name yields null and nothing is read; callers must check for null.
        InstallerConfigBase mediaSet = createMediaSetFromElement(mediaSetElement, projectFile);
        if (mediaSet != null) {
            mediaSet.readFrom(mediaSetElement);
        }
        return mediaSet;
    }

    private static InstallerConfigBase createMediaSetFromElement(Element mediaSetElement, ProjectFile projectFile) {
        InstallerConfigBase mediaSet;
        // The name is mapped before dispatch, so a legacy genericUnix element becomes a
        // UnixArchiveMedia.
        switch (mapLegacyMediaSetName(mediaSetElement.getName())) {
            case "windows" -> mediaSet = new WindowsInstallerMedia(projectFile);
            case "macosFolder" -> mediaSet = new MacosFolderMedia(projectFile);
            case "unixInstaller" -> mediaSet = new UnixInstallerMedia(projectFile);
            case "windowsArchive" -> mediaSet = new WindowsArchiveMedia(projectFile);
            case "msix" -> mediaSet = new MsixMedia(projectFile);
            case "linuxRPM" -> mediaSet = new LinuxRpmMedia(projectFile);
            case "linuxDeb" -> mediaSet = new LinuxInstallerConfig(projectFile);
            case "unixArchive" -> mediaSet = new UnixArchiveMedia(projectFile);
            case "macosArchive" -> mediaSet = new MacosArchiveMedia(projectFile);
            case "macosFolderArchive" -> mediaSet = new MacosFolderArchiveMedia(projectFile);
            default -> mediaSet = null;
        }
        return mediaSet;
    }

    public MediaSetsConfig(ProjectFile projectFile) {
        super(projectFile);
    }

    @Override
    public void writeTo(Element mediaSetsElement) {
        // The parameter is the parent; the mediaSets element is created here and appended to it
        // after all children are written.
        Element mediaSetsElem = new Element(MEDIA_SETS_ELEMENT);
        for (InstallerConfigBase mediaSet : this.getItems()) {
            mediaSet.writeTo(mediaSetsElem);
        }
        this.appendElement(mediaSetsElem, mediaSetsElement);
    }

    @Override
    public void readFrom(Element projectConfigElement) {
        // Clearing first makes a repeated read replace the list instead of adding to it, and
        // detaches listeners from the old items; with no mediaSets child the list ends up empty.
        removeAllItems();
        Element mediaSetsElement = projectConfigElement.getChild(MEDIA_SETS_ELEMENT);
        if (mediaSetsElement == null) {
            return;
        }
        Element firstChild = mediaSetsElement;
        Iterator iterator = firstChild.getChildren().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Element mediaSetElement = (Element) iterator.next();
            InstallerConfigBase mediaSet = readMediaSet(mediaSetElement, getConfig());
            if (mediaSet != null) {
                // addItem attaches the remembered listeners, which a direct add to getItems would
                // skip.
                this.addItem(mediaSet);
            }
        }

    }

    private static String mapLegacyMediaSetName(String mediaSetName) {
        // genericUnix is the only legacy name; every other name passes through unchanged.
        if (mediaSetName.equals("genericUnix")) {
            return "unixArchive";
        }
        return mediaSetName;
    }

    public void printMediaSummary(PrintWriter p, ProjectContext context, ReportOptions printOptions) {
        // With no media sets the report shows "(no media files defined)".
        this.printItemList(p, context, printOptions, MediaFilesStep.class, new GuiTheme(null), "no media files defined");
    }
}
