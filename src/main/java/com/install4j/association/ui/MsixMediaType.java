/*
 * Adds a Windows MSIX media type to the tree-based wizard panel. The constructor passes the
 * display name to the base class. initialize() first runs the base setup, then builds the
 * MSIX-specific pages on the current frame. getPages() lists those pages after the tree model and
 * before the base class's shared pages. loadConfig() wraps each loaded project config in an
 * MsixMedia and passes it to setMediaSet().
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.SvgIcon;
import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.gui.steps.media.BaseTreeWizardPanel;
import com.install4j.gui.steps.media.GuiTheme;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.gui.views.media.common.GeneralArchivePage;

/**
 * Editor for the Windows MSIX media type. The MSIX-specific pages come first in the page list,
 * followed by the shared pages that the base class provides.
 */
public class MsixMediaType extends BaseTreeWizardPanel {
    private static final String DISPLAY_NAME = "Windows MSIX";

    /**
     * These page fields stay null until initialize() assigns them, and getPages() reads them
     * directly.
     */
    private MsixOptionsPage optionsPage;
    private PackageIconPage iconPage;
    /**
     * The field names do not match the page types they hold, so rely on initialize() for what each
     * one gets. For example, autoStartPage holds a ServicesPage and storePage holds an
     * AutoUpdatePage.
     */
    private ServicesPage autoStartPage;
    private FileAssociationsPage packageIdentityPage;
    private PathAliasesPage servicesPage;
    private AutoUpdatePage storePage;
    private ExecutableProcessingPage buildInstaller;

    public MsixMediaType() {
        super(DISPLAY_NAME);
    }


    @Override
    protected String getPlatformName() {
        return "windows";
    }

    @Override
    protected void initialize() {
        // The base setup runs before any page is built on getFrame().
        super.initialize();
        optionsPage = new MsixOptionsPage(getFrame());
        iconPage = new PackageIconPage(getFrame());
        // Five of the seven pages are set active here; optionsPage and buildInstaller are not.
        iconPage.setActive(true);
        autoStartPage = new ServicesPage(getFrame());
        autoStartPage.setActive(true);
        packageIdentityPage = new FileAssociationsPage(getFrame());
        packageIdentityPage.setActive(true);
        servicesPage = new PathAliasesPage(getFrame());
        servicesPage.setActive(true);
        storePage = new AutoUpdatePage(getFrame());
        storePage.setActive(true);
        buildInstaller = new ExecutableProcessingPage(getFrame(), true);
    }

    @Override
    protected GeneralArchivePage createTreeModel(InstallerFrame frame) {
        return new MediaOptionsPage(frame);
    }

    @Override
    protected OptionsPage[] getPages() {
        // Each call builds a new array of 21 entries: the tree model, the seven MSIX pages, then
        // 13 shared pages from the base class getters.
        return new OptionsPage[]{
                getTreeModel(),
                optionsPage,
                iconPage,
                autoStartPage,
                packageIdentityPage,
                servicesPage,
                storePage,
                buildInstaller,
                getGeneralPage(),
                getInstallerPage(),
                getArchivePage(),
                getRuntimePage(),
                getSigningPage(),
                getVariablesPage(),
                getFilesPage(),
                getTemplatesPage(),
                getDesktopPage(),
                getUninstallerPage(),
                getDependenciesPage(),
                getCustomActionsPage(),
                getLicensePage()
        };
    }

    @Override
    public void loadConfig( ProjectConfig config) {
        // Each load wraps the project config in a new MsixMedia instead of reusing an earlier one.
        setMediaSet(new MsixMedia(config));
    }

    @Override
    public SvgIcon getIcon() {
        return GuiTheme.windowsIcon;
    }

    @Override
    public boolean supportsLauncher() {
        // This media type offers no launcher support.
        return false;
    }

}
