/*
 * Builds a Debian package. It writes the shell header of the maintainer scripts, opens the archive
 * through a control-file writer configured from project and media settings, and wraps the script
 * bodies in tests on the maintainer-script argument $1. createArchiveWriter opens guard blocks so
 * removal steps run only for the matching actions and install steps only on "configure".
 * appendFooters later closes those blocks with "fi" and "exit 0".
 */
package com.install4j.compiler.unix;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.compiler.MediaBuilder;
import com.install4j.config.media.LinuxInstallerConfig;

import java.io.IOException;
import java.io.OutputStream;

public class DebCompiler extends LinuxCompiler {
    /**
     * The default guard runs the removal steps only when the package is removed or purged.
     */
    private static final String UNINSTALL_GUARD = "if [ \"$1\" = \"remove\" ] || [ \"$1\" = \"purge\" ]; then\n";

    public DebCompiler(LinuxInstallerConfig linuxInstallerConfig, MediaBuilder mediaBuilder) {
        super(linuxInstallerConfig, mediaBuilder);
    }

    @Override
    protected void appendHeader(StringBuffer sb, boolean changeDirectory) {
        sb.append("#!/bin/sh\n");
        // The trailing slash is stripped so "$I4J_INSTALL_LOCATION/x" has a single slash; for
        // example, "/opt/app/" becomes "/opt/app".
        sb.append("I4J_INSTALL_LOCATION=\"").append(stripTrailingSlash(getInstallerConfig().getInstallDir(true))).append("\"\n");
        if (changeDirectory)
            sb.append("cd \"$I4J_INSTALL_LOCATION\"\n");
    }

    @Override
    protected ArchiveBuilder createArchiveWriter(OutputStream os, ProgressRange progressRange) throws IOException {
        String uninstallGuard;
        // When writeExternalFiles is true (debUninstallUpgrade, true by default), the guard also
        // matches "upgrade". The debUninstallGuard extension variable can replace the guard text
        // entirely.
        if (writeExternalFiles())
            uninstallGuard = "if [ \"$1\" = \"upgrade\" ] || [ \"$1\" = \"remove\" ] || [ \"$1\" = \"purge\" ]; then\n";
        else
            uninstallGuard = UNINSTALL_GUARD;

        // Writes the header into the configure, pre-uninstall and remove scripts, then opens the
        // guard in the pre-uninstall and remove scripts only.
        appendToScripts(getContext().getExtensionVariable("debUninstallGuard", uninstallGuard));
        // The configure script gets its own guard; appendFooters places the install commands
        // inside it.
        configureScript.append("if [ \"$1\" = \"configure\" ]; then\n");
        com.install4j.config.Install4JApplicationConfig shpBase = getProjectConfig().getTemplates();
        LinuxInstallerConfig linuxInstallerConfig = (LinuxInstallerConfig) getInstallerConfig();
        String architecture;
        // Without a configured architecture, the control file declares "all".
        if (linuxInstallerConfig.isArchitectureSet())
            architecture = linuxInstallerConfig.getArchitecture(true);
        else
            architecture = "all";

        // The useConfigFiles property overrides the default, which comes from the "overwrite
        // never" setting of the installer config.
        boolean useConfigFiles = getContext().getBooleanProperty("useConfigFiles", getInstallerConfig().isOverwriteNeverAsConfigFiles());
        String debRevision = getContext().getExtensionVariable("debRevision", "");
        com.install4j.archive.deb.DebControlFileWriter debControlFileWriter = new com.install4j.archive.deb.DebControlFileWriter(os, progressRange, getContext(), getLogger(), linuxInstallerConfig.isBzip(), shpBase.getShortName(true), shpBase.getVersion(true), debRevision, shpBase.getPublisher(true), linuxInstallerConfig.getMaintainerEmail(true), linuxInstallerConfig.getSection(true), linuxInstallerConfig.getDescription(true), architecture, isLargeTarFailureEnabled(), useConfigFiles);
        debControlFileWriter.setDependencies(linuxInstallerConfig.getDependencies(true));
        String additionalControlFileEntries = getContext().getExtensionVariable("debAdditionalControlFileEntries", "");
        debControlFileWriter.setAdditionalControlFileEntries(additionalControlFileEntries);
        return debControlFileWriter;
    }

    @Override
    protected void appendJrePackScripts() {
        // The JRE cleanup in the remove script gets its own remove/purge block, closed right after
        // the inherited commands are appended.
        removeScript.append(UNINSTALL_GUARD);
        super.appendJrePackScripts();
        removeScript.append("fi\n");
    }

    @Override
    protected boolean writeExternalFiles() {
        return getContext().getBooleanProperty("debUninstallUpgrade", true);
    }

    @Override
    protected boolean loadPreCreatedJre() {
        return true;
    }

    @Override
    protected void appendFooters() {
        // installScript is added inside the open "configure" block, so install commands run only
        // on configure.
        configureScript.append(installScript);
        configureScript.append("fi\n");
        configureScript.append("exit 0\n");
        // These "fi" lines close the blocks opened through appendToScripts and
        // appendJrePackScripts.
        preUninstallScript.append("fi\n");
        preUninstallScript.append("exit 0\n");
        removeScript.append("fi\n");
        removeScript.append("exit 0\n");
    }

    @Override
    protected String getFallbackName() {
        // The fallback name is the media file name with a .deb suffix.
        return getMediaFileName() + ".deb";
    }
}
