/*
 * Maps each media set class to a handler that builds its wizard pages. A fixed table of media
 * types either names a supplier of a dedicated handler, or gives a display name and a constructor
 * for new media sets, in which case GeneralMediaPage serves as the handler. createPage finds the
 * entry for an existing media set and hands the media set over. createPages gives one new handler
 * per entry for the type choice of a new media file.
 */
package com.install4j.gui.steps.media;

import com.install4j.association.ui.MsixMediaType;
import com.install4j.association.ui.WindowsArchivePage;
import com.install4j.association.ui.WindowsPage;
import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.config.macos.MacosArchiveMedia;
import com.install4j.config.macos.MacosFolderArchiveMedia;
import com.install4j.config.macos.MacosFolderMedia;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.config.media.LinuxInstallerConfig;
import com.install4j.config.media.LinuxRpmMedia;
import com.install4j.config.media.Require64BitVmAware;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.gui.views.media.common.GeneralArchivePage;
import com.install4j.gui.views.media.common.GeneralInstallerPage;
import com.install4j.launchd.LaunchdConfigPanel;
import com.install4j.ui.jre.JreSearchOptionsPage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Creates the page handler for each media type. Media types without pages of their own get a
 * handler with the general installer or archive page, and the JRE search options where the media
 * set has them.
 */
public class MediaPageFactory {
    public static final MediaPageFactory INSTANCE = new MediaPageFactory();

    /**
     * Entries with a handler leave name and creator null, because the handler supplies its own
     * type name and media sets; entries without a handler use name and creator through
     * GeneralMediaPage.
     */
    private record MediaType(String name, Class<? extends InstallerConfigBase> type, Function<ProjectFile, InstallerConfigBase> creator, Supplier<BasePage> handler) {
        MediaType(String name, Class<? extends InstallerConfigBase> type, Function<ProjectFile, InstallerConfigBase> creator) {
            this(name, type, creator, null);
        }

        MediaType(Class<? extends InstallerConfigBase> type, Supplier<BasePage> handler) {
            this(null, type, null, handler);
        }

        BasePage createPage() {
            // Returns a new handler on each call, so no page state is shared between wizard runs.
            return handler != null ? handler.get() : new GeneralMediaPage(this);
        }
    }

    /**
     * The order here is the order of the type box for new media files, and createPage finds a
     * media set's handler only if its class is listed here.
     */
    private static final List<MediaType> GENERAL_TYPES = List.of(
            new MediaType(WindowsInstallerMedia.class, WindowsPage::new),
            new MediaType(WindowsArchiveMedia.class, WindowsArchivePage::new),
            new MediaType(MsixMedia.class, MsixMediaType::new),
            new MediaType("Unix/Linux GUI installer", UnixInstallerMedia.class, UnixInstallerMedia::new),
            new MediaType("Unix/Linux archive", UnixArchiveMedia.class, UnixArchiveMedia::new),
            new MediaType("Linux RPM", LinuxRpmMedia.class, LinuxRpmMedia::new),
            new MediaType("Linux Deb", LinuxInstallerConfig.class, LinuxInstallerConfig::new),
            new MediaType("macOS folder", MacosFolderMedia.class, MacosFolderMedia::new),
            new MediaType("macOS single bundle archive", MacosArchiveMedia.class, MacosArchiveMedia::new),
            new MediaType("macOS folder archive", MacosFolderArchiveMedia.class, MacosFolderArchiveMedia::new)
    );

    /**
     * The handler for the type of the given media set, with that media set set.
     */
    public BasePage createPage(InstallerConfigBase mediaSet) {
        for (MediaType mediaType : GENERAL_TYPES) {
            // The class must match exactly, so an instance of a subclass of a listed type matches
            // no entry.
            if (mediaType.type() == mediaSet.getClass()) {
                BasePage page = mediaType.createPage();
                page.setMediaSet(mediaSet);
                return page;
            }
        }
        // An unlisted class fails with the class name as the message.
        throw new IllegalArgumentException(mediaSet.getClass().getName());
    }

    /**
     * One new handler for each media type, in the order offered for new media files.
     */
    public List<BasePage> createPages() {
        List<BasePage> pages = new ArrayList<>();
        for (MediaType mediaType : GENERAL_TYPES) {
            pages.add(mediaType.createPage());
        }
        return pages;
    }

    private static class GeneralMediaPage extends BasePage {
        private final MediaType mediaType;
        private OptionsPage generalPage;
        private OptionsPage jreSearchPage;
        private OptionsPage launchdPage;

        GeneralMediaPage(MediaType mediaType) {
            super(mediaType.name());
            this.mediaType = mediaType;
        }

        @Override
        protected void initialize() {
            super.initialize();
            // Installer types get the general installer page, and archive types get the general
            // archive page.
            boolean installer = InstallerMediaBase.class.isAssignableFrom(mediaType.type());
            generalPage = installer ? new GeneralInstallerPage(getFrame()) : new GeneralArchivePage(getFrame());
            if (Require64BitVmAware.class.isAssignableFrom(mediaType.type())) {
                // The second argument is true for archive types only.
                jreSearchPage = new JreSearchOptionsPage(getFrame(), !installer);
            }
            // Only the macOS single bundle archive gets the launchd page.
            if (mediaType.type() == MacosArchiveMedia.class) {
                launchdPage = new LaunchdConfigPanel(getFrame());
            }
        }

        @Override
        protected OptionsPage[] getPages() {
            // Pages come in this order: general, JRE search, launchd, data files, principal
            // language. A type without a page skips it, and getWizardPages() drops the null data
            // files page of archives. initialize() must have run first, because List.of rejects a
            // null general page.
            List<OptionsPage> pages = new ArrayList<>(List.of(generalPage));
            if (jreSearchPage != null) {
                pages.add(jreSearchPage);
            }
            if (launchdPage != null) {
                pages.add(launchdPage);
            }
            pages.add(getFilesPage());
            pages.add(getLanguagesPage());
            return pages.toArray(new OptionsPage[0]);
        }

        @Override
        public void loadConfig(ProjectConfig project) {
            // Replaces any earlier media set of this handler with a new one built by the type's
            // constructor for the project.
            setMediaSet(mediaType.creator().apply(project));
        }
    }
}
