package com.install4j.gui.steps.media;

import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;

/**
 * Page handler for one media type: it creates the option pages of the media file wizard for a
 * media set and writes their summary. The pages are created in initialize(), once a frame is set.
 */
public abstract class BasePage {
    private final String typeName;
    private InstallerConfigBase mediaSet;
    private InstallerFrame frame;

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
        boolean first = this.frame == null;
        this.frame = frame;
        if (first) {
            initialize();
        }
    }

    protected void initialize() {
    }

    /**
     * Loads the settings of the media set into all pages again.
     */
    public void refreshModels() {
        for (OptionsPage page : getPages()) {
            page.loadSettings();
        }
    }

    protected abstract OptionsPage[] getPages();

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
        for (OptionsPage page : getPages()) {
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
