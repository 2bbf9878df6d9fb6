/*
 * Connects one media type to the wizard: a subclass lists its option pages in getPages(), and the
 * base supplies the pages that several types share, built lazily for the current media set. The
 * wizard sets the media set first and then the frame. The first frame triggers initialize(), where
 * subclasses create their own pages. getWizardPages() filters that list, and refreshModels and
 * writeDetails walk it to reload settings or print the summary, so both need the pages built.
 */
package com.install4j.gui.steps.media;

import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.gui.views.media.common.DataFilesPage;
import com.install4j.gui.views.media.common.PrincipalLanguagePage;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Objects;

/**
 * Page handler for one media type: it creates the option pages of the media file wizard for a
 * media set and writes their summary. The pages are created in initialize(), once a frame is set.
 */
public abstract class BasePage {
    private final String typeName;
    /**
     * The media set that the pages edit; loadConfig or the factory sets it before the frame,
     * because getFilesPage decides on its type.
     */
    private InstallerConfigBase mediaSet;
    private InstallerFrame frame;
    /**
     * Shared pages, built on the first request and reused by every later call.
     */
    private OptionsPage languagesPage;
    private OptionsPage filesPage;

    protected BasePage(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public InstallerConfigBase getMediaSet() {
        return mediaSet;
    }

    public void setMediaSet(InstallerConfigBase mediaSet) {
        this.mediaSet = mediaSet;
    }

    public InstallerFrame getFrame() {
        return frame;
    }

    public void setFrame(InstallerFrame frame) {
        // Only the first frame runs initialize(), so pages created there stay bound to that frame;
        // a later frame replaces the field but builds no pages.
        boolean first = this.frame == null;
        this.frame = frame;
        if (first) {
            initialize();
        }
    }

    /**
     * Hook for subclasses to create their own pages; it runs once, after the frame is set, so the
     * frame can be handed to page constructors.
     */
    protected void initialize() {
    }

    /**
     * Loads the settings of the media set into all pages again.
     */
    public void refreshModels() {
        for (OptionsPage page : getWizardPages()) {
            page.loadSettings();
        }
    }

    protected abstract OptionsPage[] getPages();

    /**
     * The pages that the wizard shows: those of getPages() that the wizard has, each once.
     */
    public OptionsPage[] getWizardPages() {
        // Null entries drop out, and distinct() keeps only the first of a page listed twice,
        // comparing by identity since the Swing panel does not override equals. For example,
        // [general, null, languages, languages] gives [general, languages].
        return Arrays.stream(getPages()).filter(Objects::nonNull).distinct().toArray(OptionsPage[]::new);
    }

    /*
     * The shared pages that the media types list. The general page, the JRE bundle and the look
     * and feel of the installer come from the bases, the principal language and data files pages
     * from here; the others return null: the wizard has no such page, and getWizardPages() leaves
     * them out.
     */

    protected OptionsPage getGeneralPage() {
        return null;
    }

    protected OptionsPage getRuntimePage() {
        return null;
    }

    protected OptionsPage getInstallerPage() {
        return null;
    }

    protected OptionsPage getInstallerOptionsPage() {
        return null;
    }

    /**
     * The data files page of installers; archives have none.
     */
    protected OptionsPage getFilesPage() {
        // Built only when the media set is an installer; for an archive the field stays null,
        // getWizardPages() drops it, and a later call checks the type again.
        if (filesPage == null && getMediaSet() instanceof InstallerMediaBase) {
            filesPage = new DataFilesPage(frame);
        }
        return filesPage;
    }

    protected OptionsPage getAdditionalFilesPage() {
        return null;
    }

    protected OptionsPage getVariablesPage() {
        return null;
    }

    protected OptionsPage getLanguagesPage() {
        // Uses the frame that is current at the first call, so it should be requested after
        // setFrame.
        if (languagesPage == null) {
            languagesPage = new PrincipalLanguagePage(frame);
        }
        return languagesPage;
    }

    protected OptionsPage getArchivePage() {
        return null;
    }

    protected OptionsPage getSigningPage() {
        return null;
    }

    protected OptionsPage getUpdateOptionsPage() {
        return null;
    }

    protected OptionsPage getDependenciesPage() {
        return null;
    }

    protected OptionsPage getDownloadPage() {
        return null;
    }

    protected OptionsPage getServicesPage() {
        return null;
    }

    protected OptionsPage getTemplatesPage() {
        return null;
    }

    protected OptionsPage getDesktopPage() {
        return null;
    }

    protected OptionsPage getUninstallerPage() {
        return null;
    }

    protected OptionsPage getCustomActionsPage() {
        return null;
    }

    protected OptionsPage getLicensePage() {
        return null;
    }

    protected OptionsPage getFinishPage() {
        return null;
    }

    /**
     * The platform of the media type as the project file names it.
     */
    protected String getPlatformName() {
        // Throws a NullPointerException when no media set has been set.
        return getMediaSet().getPlatformType().getXMLValue();
    }

    public boolean supportsCompression() {
        return true;
    }

    public boolean supportsLauncher() {
        return true;
    }

    /**
     * Creates a new media set of this type with its defaults for the project.
     */
    public abstract void loadConfig(ProjectConfig project);

    public SvgIcon getIcon() {
        return GuiTheme.getInstallerSmallIcon(mediaSet);
    }

    /**
     * Writes one list item with the summary table of each page.
     */
    public void writeDetails(PrintWriter pw) {
        // Each page prints its own summary of the same media set after its escaped title, inside
        // one HTML list item.
        for (OptionsPage page : getWizardPages()) {
            pw.print("<li>");
            pw.print(TableWriter.label(HtmlUtil.escape(page.getTitle())));
            page.writeSummary(pw, mediaSet);
            pw.print("</li>\n");
        }
    }

    @Override
    public String toString() {
        return typeName;
    }
}
