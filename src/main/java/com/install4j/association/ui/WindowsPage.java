/*
 * Wizard panel for the Windows installer media type, backed by a WindowsInstallerMedia created per
 * loaded project. initialize adds an ExecutableProcessingPage and an MsiWrapperPage marked as
 * installer to the inherited pages, and IntegrityCheckPage serves as the tree model. getPages
 * lists them in a fixed order, and compression support is reported as off.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.SvgIcon;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.gui.steps.media.BaseMediaWizardPanel;
import com.install4j.gui.steps.media.GuiTheme;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.gui.views.media.common.GeneralInstallerPage;

public class WindowsPage extends BaseMediaWizardPanel {

    public static final String NAME = "Windows";

    /**
     * Both extra pages are created in initialize; getPages relies on that having run.
     */
    private ExecutableProcessingPage archiveOptions;
    private MsiWrapperPage integrityOptions;

    public WindowsPage() {
        super(NAME);
    }

    @Override
    protected void initialize() {
        super.initialize();
        InstallerFrame installerFrame = getFrame();
        // Passed false, while the archive panel passes true.
        archiveOptions = new ExecutableProcessingPage(installerFrame, false);
        integrityOptions = new MsiWrapperPage(installerFrame);
        // Marked as an installer before any use, since this panel builds installers rather than
        // archives.
        integrityOptions.setInstaller(true);
    }

    @Override
    protected GeneralInstallerPage createTreeModel(InstallerFrame installerFrame2) {
        // The general page here carries the integrity check option along with the media options.
        return new IntegrityCheckPage(installerFrame2);
    }

    @Override
    protected OptionsPage[] getPages() {
        // The wrapper page and the installer options page sit between the general page and the
        // executable processing page; the rest matches the archive panel's order.
        return new OptionsPage[] {
                getGeneralPage(),
                integrityOptions,
                getInstallerOptionsPage(),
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
        // Each load replaces the media set with a new WindowsInstallerMedia for the given project.
        setMediaSet(new WindowsInstallerMedia(project));
    }

    @Override
    public SvgIcon getIcon() {
        return GuiTheme.windowsIcon;
    }

    @Override
    public boolean supportsCompression() {
        return false;
    }

    @Override
    protected String getPlatformName() {
        return "windows";
    }

}
