/*
 * Wizard panel for the Windows archive media type, backed by a WindowsArchiveMedia created fresh
 * for each loaded project. It adds an ExecutableProcessingPage to the inherited pages and uses
 * MediaOptionsPage as its tree model. getPages fixes which pages appear and in what order, and
 * compression support is reported as off.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.SvgIcon;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.gui.steps.media.BaseTreeWizardPanel;
import com.install4j.gui.steps.media.GuiTheme;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.gui.views.media.common.GeneralArchivePage;

public class WindowsArchivePage extends BaseTreeWizardPanel {

    private static final String NAME = "Windows archive";

    /**
     * Created in initialize rather than the constructor; getPages returns null in its place until
     * then.
     */
    private ExecutableProcessingPage archiveOptions;

    public WindowsArchivePage() {
        super(NAME);
    }

    @Override
    protected String getPlatformName() {
        return "windows";
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Built with true here, while the Windows installer panel passes false.
        archiveOptions = new ExecutableProcessingPage(getFrame(), true);
    }

    @Override
    protected GeneralArchivePage createTreeModel(InstallerFrame installerFrame2) {
        // The general page for archives is MediaOptionsPage, which handles only the shared media
        // options.
        return new MediaOptionsPage(installerFrame2);
    }

    @Override
    protected OptionsPage[] getPages() {
        // Page order: the executable processing page comes right after the general page; there is
        // no integrity or installer options page, unlike the Windows installer panel.
        return new OptionsPage[] {
                getGeneralPage(),
                archiveOptions,
                getFilesPage(),
                getRuntimePage(),
                getVariablesPage(),
                getLanguagesPage(),
                getInstallerPage(),
                getArchivePage(),
                getSigningPage(),
                getUpdateOptionsPage(),
                getAdditionalFilesPage(),
                getDependenciesPage(),
                getDownloadPage(),
                getServicesPage(),
                getFinishPage()
        };
    }

    @Override
    public void loadConfig(ProjectConfig project) {
        // Each load replaces the media set with a new WindowsArchiveMedia wrapping the given
        // project.
        setMediaSet(new WindowsArchiveMedia(project));
    }

    @Override
    public SvgIcon getIcon() {
        return GuiTheme.windowsArchiveIcon;
    }

    @Override
    public boolean supportsCompression() {
        return false;
    }

}
