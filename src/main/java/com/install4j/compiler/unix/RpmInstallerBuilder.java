/*
 * Builds an RPM package: it configures the RPM archive writer from project, media and extension
 * settings, and writes the shell fragments that the package scripts run. appendHeader emits a
 * prelude that falls back to the configured install directory when RPM_INSTALL_PREFIX0 is empty
 * and copies the result into I4J_INSTALL_LOCATION. appendFooters finishes the configure,
 * pre-uninstall and remove scripts. When replaced packages are configured, it also builds an extra
 * script and a post-uninstall script. appendFooters reads the writer back through
 * getArchiveWriter() and casts it to RpmArchive, so it relies on that writer being the one
 * createArchiveWriter returned.
 */
package com.install4j.compiler.unix;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.a.rpm.RpmArchive;
import com.install4j.compiler.MediaBuilder;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.media.LinuxRpmMedia;

import java.io.IOException;
import java.io.OutputStream;

public class RpmInstallerBuilder extends LinuxCompiler {

    public RpmInstallerBuilder(LinuxRpmMedia media, MediaBuilder builder) {
        super(media, builder);
    }

    @Override
    protected void appendHeader(StringBuffer s, boolean installerLocationVarCreated) {
        s.append("if [ \"$RPM_INSTALL_PREFIX0\" = \"\" ]\n");
        s.append("then\n");
        // The trailing slash is stripped so the value joins cleanly with the "/jre/lib" style
        // suffixes that appendFooters appends to $I4J_INSTALL_LOCATION.
        String installDir = stripTrailingSlash(getInstallerConfig().getInstallDir(true));
        s.append("RPM_INSTALL_PREFIX0=\"" + installDir + "\"\n");
        s.append("");
        s.append("I4J_INSTALL_LOCATION=\"$RPM_INSTALL_PREFIX0\"\n");
        // The cd is emitted only when the caller asks for it; appendFooters passes false for both
        // headers it writes, so those scripts keep their working directory.
        if (installerLocationVarCreated) {
            s.append("cd \"$I4J_INSTALL_LOCATION\"\n");
        }
    }

    @Override
    protected ArchiveBuilder createArchiveWriter(OutputStream outputStream, ProgressRange progressRange) throws IOException {
        // In RPM scriptlets $1 is the number of package instances left after the operation, so "0"
        // singles out a full erase rather than an upgrade.
        appendToScripts("if [ \"$1\" = \"0\" ] ; then\n");

        Install4JApplicationConfig applicationConfig = getProjectConfig().getTemplates();
        LinuxRpmMedia rpmMedia = (LinuxRpmMedia) getInstallerConfig();
        getLogger().verbose("Writing RPM meta data");
        // The context property "useConfigFiles" overrides the media's overwrite-never setting,
        // which is used when the property is absent.
        boolean useConfigFiles = getContext().getBooleanProperty("useConfigFiles", rpmMedia.isOverwriteNeverAsConfigFiles());
        String rpmFileDigests = getContext().getExtensionVariable("rpmFileDigests", "sha256");
        // Any spelling other than these three, compared without case, selects non-SHA-256 digests;
        // for example "SHA-256" gives true and "md5" gives false.
        boolean sha256 = "sha256".equalsIgnoreCase(rpmFileDigests) || "sha-256".equalsIgnoreCase(rpmFileDigests) || "sha-2".equalsIgnoreCase(rpmFileDigests);
        RpmArchive rpmArchive = new RpmArchive(applicationConfig.getShortName(true), applicationConfig.getVersion(true),
                getContext().getExtensionVariable("rpmRelease", "1"), rpmMedia.getOs(true), rpmMedia.getArch(true),
                getFallbackName(), outputStream, useConfigFiles, sha256,
                getContext(), getLogger(), progressRange);
        // Dependencies and replaced packages are added only when the media value is non-null and
        // non-empty; a whitespace-only value still passes here, unlike the trimmed check in
        // appendFooters.
        String dependencies = rpmMedia.getDependencies(true);
        if (dependencies != null && !dependencies.isEmpty()) {
            rpmArchive.addDependencies(dependencies.split(""));
        }
        String replacedPackages = rpmMedia.getReplacedPackages(true);
        if (replacedPackages != null && !replacedPackages.isEmpty()) {
            rpmArchive.addReplacedPackages(replacedPackages.split(""));
        }
        rpmArchive.setPrefix(rpmMedia.getInstallDir(true));
        rpmArchive.setVendor(applicationConfig.getPublisher(true));
        rpmArchive.setUrl(applicationConfig.getPublisherWeb(true));
        rpmArchive.setDescription(getContext().getExtensionVariable("rpmDescription", applicationConfig.getName(true)));
        // License and summary are set only when the extension variables exist; otherwise
        // RpmArchive keeps whatever it holds by default.
        String license = getContext().getExtensionVariable("rpmLicense", null);
        if (license != null) {
            rpmArchive.setLicense(license);
        }
        String summary = getContext().getExtensionVariable("rpmSummary", null);
        if (summary != null) {
            rpmArchive.setSummary(summary);
        }
        return rpmArchive;
    }

    @Override
    protected boolean writeExternalFiles() {
        return false;
    }

    @Override
    protected void appendFooters() {
        preUninstallScript.append("");

        removeScript.append("");

        String replacedPackages = getInstallerConfig().getReplacedPackages(true);

        // The trim means a whitespace-only setting is treated as no replaced packages, and the
        // install script is then appended unconditionally.
        if (replacedPackages != null && !replacedPackages.trim().isEmpty()) {
            // A bundled JRE decides whether the scripts remove, back up and restore
            // $I4J_INSTALL_LOCATION/jre/lib.
            boolean hasJre = getJreBundle() != null;
            RpmArchive rpmArchive = (RpmArchive) getArchiveWriter();
            String[] replacedPackagesArray = replacedPackages.split("");
            if (hasJre) {

                // The extra script runs the same obsoleting check; when a replaced package is
                // found, it deletes the bundled JRE's lib directory.
                appendHeader(this.extraScript, false);

                // remove the bundled JRE libraries when a replaced package is installed
                appendObsoletingCheck(this.extraScript, replacedPackagesArray);
                this.extraScript.append("if [ \"$is_obsoleting\" = \"1\" ]; then\n");
                this.extraScript.append("    rm -Rf \"$I4J_INSTALL_LOCATION/jre/lib\" >/dev/null 2>&1 \n");
                this.extraScript.append("");
            }

            String installedFile = "" + getProjectConfig().getTemplates().getShortName(true) + "\"";

            // run the install script only if no replaced package is present, otherwise back up the JRE libraries
            appendObsoletingCheck(this.configureScript, replacedPackagesArray);
            // The configure script runs the install steps only when no replaced package is
            // present. Otherwise it touches the marker file and, with a JRE, copies jre/lib to
            // lib.backup with cp -a so modes and links are kept.
            this.configureScript.append("if [ \"$is_obsoleting\" = \"0\" ]; then\n");
            this.configureScript.append(this.installScript);
            this.configureScript.append("else\n");
            String backupDir = "$I4J_INSTALL_LOCATION/jre/lib.backup";

            this.configureScript.append("  touch " + installedFile + "\n");
            if (hasJre) {
                this.configureScript.append("  if [ -d \"$I4J_INSTALL_LOCATION/jre/lib\" ]; then\n");
                this.configureScript.append("" + backupDir + "\" >/dev/null 2>&1 \n");
                this.configureScript.append("    cp -a \"$I4J_INSTALL_LOCATION/jre/lib\" \"" + backupDir + "\"\n");
                this.configureScript.append("");
            }
            this.configureScript.append("");

            // The cleanup script becomes the RPM post-uninstall script. It checks for the marker
            // file, restores jre/lib from the backup when a JRE is bundled, and then runs the
            // install script again.
            StringBuffer cleanupScript = new StringBuffer();
            appendHeader(cleanupScript, false);
            cleanupScript.append("" + installedFile + " ]; then\n");
            cleanupScript.append("" + installedFile + "\n");
            if (hasJre) {
                cleanupScript.append("" + backupDir + "\" ]; then\n");
                cleanupScript.append("    rm -Rf \"$I4J_INSTALL_LOCATION/jre/lib\" >/dev/null 2>&1 \n");
                cleanupScript.append("" + backupDir + "\" \"$I4J_INSTALL_LOCATION/jre/lib\"\n");
                cleanupScript.append("");
            }
            cleanupScript.append(this.installScript);
            cleanupScript.append("");

            rpmArchive.setPostUninstallScript(cleanupScript.toString());
        } else {
            this.configureScript.append(this.installScript);
        }
        // Ending each script with exit 0 makes the scriptlet report success whatever the status of
        // its last command.
        this.configureScript.append("exit 0\n");

        this.preUninstallScript.append("exit 0\n");

        this.removeScript.append("exit 0\n");
    }

    // sets is_obsoleting=1 if any of the given packages is installed
    private void appendObsoletingCheck(StringBuffer script, String[] replacedPackagesArray) {
        // With an empty array the variable stays 0. Each package's query is guarded by
        // is_obsoleting still being 0, so the rpm queries stop after the first match.
        // --whatprovides matches any installed package providing that capability, not only one
        // with that name.
        script.append("is_obsoleting=0\n");
        for (String replacedPackage : replacedPackagesArray) {
            script.append("if [ \"$is_obsoleting\" = \"0\" ]; then\n");

            script.append("  if rpm -q --whatprovides \"").append(replacedPackage).append("\" >/dev/null 2>&1; then\n");
            script.append("    is_obsoleting=1\n");
            script.append("");
            script.append("");

        }
    }

    @Override
    protected String getFallbackName() {
        return getMediaFileName() + "";
    }
}
