/*
 * Base for Linux package compilers. It builds the package maintainer shell scripts in string
 * buffers while launchers are added, and beforeWrite hands them to the DebPackageBuilder. Launcher
 * integration adds install commands to installScript and matching removal commands to
 * linkCleanupScript, which beforeWrite folds into the pre-uninstall script. This covers
 * /usr/local/bin symlinks, init.d links or systemd units for services, and desktop menu entries.
 * Subclasses supply the script header, the footers that close open shell blocks, and whether
 * external files are written.
 */
package com.install4j.compiler.unix;

import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.DebPackageBuilder;
import com.install4j.launcher2.BuildException;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.compiler.ConfigWriter;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.PackageMedia;
import com.install4j.config.media.SetupType;
import com.install4j.runtime.beans.applications.Application;
import com.install4j.runtime.beans.applications.ApplicationWithPath;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.installer.helper.MenuHelper;
import com.install4j.runtime.installer.platform.unix.DesktopFile;
import com.install4j.runtime.installer.platform.unix.ServiceFile;
import com.install4j.runtime.installer.platform.unix.UnixConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LinuxCompiler extends UnixCompiler {
    private static final String PLATFORM_ID = "linux";
    protected static final String JRE_PATH = "$I4J_INSTALL_LOCATION/jre";
    protected static final String JRE_LIB_PATH = "$I4J_INSTALL_LOCATION/jre/lib";
    /**
     * Appended after the configured pre-install script; if this buffer is non-empty, a pre-install
     * script is set even when no pre-install script is configured.
     */
    protected final StringBuffer extraScript = new StringBuffer();
    /**
     * Becomes the package post-install script; subclass footers merge installScript into it.
     */
    protected final StringBuffer configureScript = new StringBuffer();
    /**
     * Becomes the pre-uninstall script; beforeWrite appends linkCleanupScript to it.
     */
    protected final StringBuffer preUninstallScript = new StringBuffer();
    /**
     * Becomes the post-uninstall script.
     */
    protected final StringBuffer removeScript = new StringBuffer();
    /**
     * Undo commands that pair with the integration commands in installScript, so every link, unit
     * and desktop file created at install time has a matching removal.
     */
    protected final StringBuffer linkCleanupScript = new StringBuffer();
    /**
     * Install-time integration commands; they reach the package only through a subclass's
     * appendFooters.
     */
    protected final StringBuffer installScript = new StringBuffer();

    protected abstract boolean writeExternalFiles();

    protected abstract void appendFooters();

    protected abstract void appendHeader(StringBuffer sb, boolean changeDirectory);

    public LinuxCompiler(PackageMedia packageMedia, MediaBuilder mediaBuilder) {
        super(packageMedia, mediaBuilder);
    }

    /**
     * Only one trailing slash is removed: "/opt/app//" becomes "/opt/app/", and "/" becomes "".
     */
    protected static String stripTrailingSlash(String str) {
        if (str.endsWith("/"))
            return str.substring(0, str.length() - 1);

        return str;
    }

    public PackageMedia getInstallerConfig() {
        return (PackageMedia) super.getArchiveConfig();
    }

    @Override
    protected void beforeWrite() throws IOException, BuildException, InterruptedException {
        // The archive writer must be a DebPackageBuilder, otherwise this cast throws
        // ClassCastException.
        DebPackageBuilder debPackageBuilder = (DebPackageBuilder) getArchiveWriter();

        // The JRE scripts go in first so they come before the configured scripts in the configure
        // and remove bodies.
        appendJrePackScripts();

        PackageMedia packageMedia = getInstallerConfig();
        installScript.append(ConfigWriter.configToString(packageMedia.getPostInstallScript()));

        // The installer-application commands apply only to the INSTALLER_APPS setup type. The
        // post-install application runs after the configured post-install script, and the
        // pre-uninstall application runs before the configured pre-uninstall script.
        if (packageMedia.getSetupType() == SetupType.INSTALLER_APPS) {
            installScript.append(buildLauncherCommand(packageMedia.getPostInstallAppId(), "Post install", ""));
            preUninstallScript.append(buildLauncherCommand(packageMedia.getPreUninstallAppId(), "Pre uninstall", "-Dinstall4j.packageUninstall=true"));
        }
        preUninstallScript.append(ConfigWriter.configToString(packageMedia.getPreUninstallScript()));

        // Cleanup of links, services and desktop files follows the configured pre-uninstall text.
        preUninstallScript.append("\n").append(linkCleanupScript);

        removeScript.append(ConfigWriter.configToString(packageMedia.getPostUninstallScript()));

        // Footers must come after all content because they close the open blocks; only then are
        // the buffers turned into the package scripts.
        appendFooters();
        debPackageBuilder.setPostInstallScript(configureScript.toString());
        debPackageBuilder.setPreUninstallScript(preUninstallScript.toString());
        debPackageBuilder.setPostUninstallScript(removeScript.toString());

        final String preInstallScript = ConfigWriter.configToString(packageMedia.getPreInstallScript());
        // When both the configured pre-install script and extraScript are empty, no pre-install
        // script is set at all.
        if (!preInstallScript.isEmpty() || !extraScript.isEmpty())
            debPackageBuilder.setPreInstallScript(preInstallScript + "\n" + extraScript);

        super.beforeWrite();
    }

    /**
     * The remove script's header omits the cd because it runs after the package files are gone.
     * The given text is added only to the pre-uninstall and remove scripts; the configure script's
     * block is opened by the subclass.
     */
    protected void appendToScripts(String str) {
        appendHeader(configureScript, true);
        appendHeader(preUninstallScript, true);
        appendHeader(removeScript, false);
        String realString = str + "\n";
        preUninstallScript.append(realString);
        removeScript.append(realString);
    }

    @NotNull
    private String buildLauncherCommand(@Nullable String launcherId, @NotNull String text, @NotNull String extraArgument) throws IOException, BuildException {
        ApplicationConfig applicationConfig = findInstallerById(launcherId, text);
        if (applicationConfig == null)
            return "";

        Application application = (Application) applicationConfig.getOrInstantiateBean();
        if (!application.isAllowUnattended() || !(application instanceof ApplicationWithPath))
            throw new BuildException(text + " installer application is not allowed to run unattended.");

        if (application instanceof CustomApplication) {
            if (!((CustomApplication) application).isCreateExecutable())
                throw new BuildException("Executable creation must be configured for " + text + " installer application.");
        }
        ApplicationWithPath applicationWithPath = (ApplicationWithPath) application;
        StringBuilder sb = new StringBuilder("\"$I4J_INSTALL_LOCATION/");
        File executableDirectory = applicationWithPath.getExecutableDirectory();
        // A missing or blank directory means .install4j, and "." means the installation root, so
        // no directory is added for it.
        if (executableDirectory == null || executableDirectory.getPath().trim().isEmpty()) {
            sb.append(".install4j/");
        } else if (!executableDirectory.getPath().trim().equals(".")) {
            String replace = executableDirectory.getPath().replace('\\', '/');
            sb.append(replace);
            if (!replace.endsWith("/"))
                sb.append("/");
        }
        sb.append(applicationWithPath.getExecutableName()).append("\" -q");
        if (!extraArgument.isEmpty())
            sb.append(" ").append(extraArgument);

        sb.append("\n");
        return sb.toString();
    }

    /**
     * The configure script unpacks pack200 JARs and then runs java -Xshare:dump. The cleanup
     * script deletes the unpacked JARs and any classes.jsa files. The remove script deletes
     * jre/lib; rmdir then removes the jre and installation directories only if they are empty.
     */
    protected void appendJrePackScripts() {
        configureScript.append("\n");
        appendPackProcessing(configureScript, "bin/unpack200 \"$pack_file\" \"$jar_file\"", "bin/java -Xshare:dump");
        appendPackProcessing(linkCleanupScript, "rm \"$jar_file\"", "find \"$I4J_INSTALL_LOCATION/jre/lib\" -type f -name 'classes.jsa' -exec rm -f {} +");
        removeScript.append("\n");
        removeScript.append("if [ -d \"$I4J_INSTALL_LOCATION/jre/lib\" ]; then\n");
        removeScript.append("  rm -Rf \"$I4J_INSTALL_LOCATION/jre/lib\" >/dev/null 2>&1\n");
        removeScript.append("  rmdir \"$I4J_INSTALL_LOCATION/jre\" >/dev/null 2>&1\n");
        removeScript.append("  rmdir \"$I4J_INSTALL_LOCATION\" >/dev/null 2>&1\n");
        removeScript.append("fi\n");
    }

    /**
     * Runs only if jre/lib exists. The current directory is saved in old_pwd200, and the script
     * changes into jre so the loop paths are relative. str runs for each pack file, str2 runs
     * once, and then the old directory is restored.
     */
    private static void appendPackProcessing(StringBuffer sb, String str, String str2) {
        sb.append("if [ -d \"$I4J_INSTALL_LOCATION/jre/lib\" ]; then\n");
        sb.append("  old_pwd200=`pwd`\n");
        sb.append("  cd \"$I4J_INSTALL_LOCATION/jre\"\n");
        appendPackLoop(sb, "lib", str);
        appendPackLoop(sb, "lib/ext", str);
        sb.append("  " + str2 + " >/dev/null 2>&1\n");
        sb.append("  cd \"$old_pwd200\"\n");
        sb.append("fi\n");
    }

    /**
     * If the glob matches nothing, the literal pattern is left, so the -f test skips it.
     * ${pack_file%?????} drops the last five characters; for example, "lib/rt.jar.pack" becomes
     * "lib/rt.jar".
     */
    private static void appendPackLoop(StringBuffer sb, String str, String str2) {
        sb.append("  for pack_file in " + str + "/*.jar.pack\n");
        sb.append("  do\n");
        sb.append("    if [ -f \"$pack_file\" ]; then\n");
        sb.append("      jar_file=\"${pack_file%?????}\"\n");
        sb.append("      " + str2 + " > /dev/null 2>&1\n");
        sb.append("    fi\n");
        sb.append("  done\n");
    }

    /**
     * Launchers excluded from the menu get no link. For example, an external file "bin\myapp\"
     * becomes "bin/myapp", is linked into /usr/local/bin, and its cleanup removes
     * /usr/local/bin/myapp.
     */
    @Override
    protected void addSymlink(Launcher2 launcher) {
        super.addSymlink(launcher);
        if (launcher.isExcludeFromMenu())
            return;

        String externalFile = launcher.getExternalFile(true).replace('\\', '/');
        if (externalFile.endsWith("/"))
            externalFile = externalFile.substring(0, externalFile.length() - 1);

        int lastSlashIndex = externalFile.lastIndexOf(47);
        String linkName;
        if (lastSlashIndex > -1) {
            linkName = externalFile.substring(lastSlashIndex + 1);
        } else {
            linkName = externalFile;
        }

        installScript.append("ln -sf \"$I4J_INSTALL_LOCATION/" + externalFile + "\" /usr/local/bin/\n");
        linkCleanupScript.append("rm \"/usr/local/bin/" + linkName + "\" 2>/dev/null\n");
    }

    @Override
    protected void appendLauncherProperties(Launcher2 launcher) throws IOException, BuildException, InterruptedException {
        super.appendLauncherProperties(launcher);

        // Launcher integration happens only for the DEFAULT setup type; other types only get the
        // launcher file itself.
        if (getInstallerConfig().getSetupType() == SetupType.DEFAULT)
            addLauncherIntegration(launcher);
    }

    private void addLauncherIntegration(Launcher2 launcher) throws IOException, BuildException, InterruptedException {
        final ExecutableConfig eConfig = launcher.getExecutableSettings().getExecutableConfig();
        final String executablePath = ExecutableHelper.getExecutablePath(launcher, null);
        // Executables under .install4j get no integration at all: no links, services or desktop
        // files.
        if (executablePath.startsWith(".install4j"))
            return;

        if (eConfig.getExecutableMode() == ExecutableMode.SERVICE) {
            // Both flags default to true and can be turned off globally or per launcher through a
            // key suffixed with the displayed id. If archiveDaemonInstallation is off, a service
            // launcher gets no integration.
            boolean useSystemd = getContext().getBooleanProperty("useSystemd", true) && getContext().getBooleanProperty("useSystemd." + launcher.getDisplayedId(), true);
            if (getContext().getBooleanProperty("archiveDaemonInstallation", true) && getContext().getBooleanProperty("archiveDaemonInstallation." + launcher.getDisplayedId(), true)) {
                // The service name comes from archiveDaemonName.<id>, or defaults to the
                // executable name.
                String executableName = getContext().getExtensionVariable("archiveDaemonName." + launcher.getDisplayedId(), eConfig.getExecutableName(true));
                // Checked when the script runs: systemd is used only if systemctl and both systemd
                // directories exist; otherwise an init.d link is created.
                String systemdCheck = "if [ -f /usr/bin/systemctl ] && [ -d /etc/systemd/system ] && [ -d /run/systemd/system ]; then\n";
                String executablePathQuoted = "\"$I4J_INSTALL_LOCATION/" + executablePath + "\"";
                String initFileLink = "ln -sf " + executablePathQuoted + " \"/etc/init.d/" + executableName + "\" 2>/dev/null\n";
                String initFileQuoted = "\"/etc/init.d/" + executableName + "\"";
                String initFileRemove = "rm " + initFileQuoted + " 2>/dev/null\n";
                String serviceFileQuoted = "\"/etc/systemd/system/" + executableName + ".service\"";
                if (useSystemd) {
                    installScript.append(systemdCheck);
                    // If an existing init.d link points to this executable, that service is
                    // stopped and the link removed before the unit is installed.
                    installScript.append("initdLinkDest=`readlink " + initFileQuoted + "`\n");
                    installScript.append("if [ \"$initdLinkDest\" = " + executablePathQuoted + " ]; then\n");
                    installScript.append("/usr/bin/systemctl --no-ask-password stop --quiet \"" + executableName + "\" 2>/dev/null\n");
                    installScript.append(initFileRemove);
                    installScript.append("fi\n\n");
                    installScript.append("systemdVersionOutput=`/usr/bin/systemctl --version`\n");
                    // expr captures the first number after "systemd "; for example, output
                    // "systemd 245 (245.4)" gives 245. Empty output is replaced by 0 so the -gt
                    // test does not fail.
                    installScript.append("systemdVersion=`expr \"$systemdVersionOutput\" : '.*systemd \\([0-9][0-9]*\\).*'`\n");
                    installScript.append("if [ \"W$systemdVersion\" = \"W\" ]; then\n");
                    installScript.append("  systemdVersion=\"0\"\n");
                    installScript.append("fi\n\n");
                    // Versions above 239 get a unit built with serviceMode true, and older
                    // versions one built with false.
                    installScript.append("if [ \"$systemdVersion\" -gt 239 ]; then\n");
                    addServiceFile(launcher, executablePathQuoted, serviceFileQuoted, true);
                    installScript.append("else\n");
                    addServiceFile(launcher, executablePathQuoted, serviceFileQuoted, false);
                    installScript.append("fi\n\n");
                    // The reload makes systemd see the new unit; the service is enabled and
                    // started only for launchers set to auto start.
                    installScript.append("/usr/bin/systemctl --no-ask-password daemon-reload 2>/dev/null\n");
                    if (launcher.isUnixAutoStart()) {
                        installScript.append("/usr/bin/systemctl --no-ask-password enable --quiet \"" + executableName + "\" 2>/dev/null\n");
                        installScript.append("/usr/bin/systemctl --no-ask-password start --quiet \"" + executableName + "\" 2>/dev/null\n");
                    }
                    installScript.append("else\n");
                    installScript.append(initFileLink);
                    installScript.append("fi\n");
                } else {
                    installScript.append(initFileLink);
                }

                if (useSystemd) {
                    // With systemd, the unit is stopped, disabled and deleted, together with its
                    // copy and the systemd_nolinks file in .install4j; otherwise the init.d link
                    // is removed.
                    linkCleanupScript.append(systemdCheck);
                    linkCleanupScript.append("/usr/bin/systemctl --no-ask-password stop --quiet \"" + executableName + "\" 2>/dev/null\n");
                    linkCleanupScript.append("/usr/bin/systemctl --no-ask-password disable --quiet \"" + executableName + "\" 2>/dev/null\n");
                    linkCleanupScript.append("rm " + serviceFileQuoted + " 2>/dev/null\n");
                    linkCleanupScript.append("rm \"$I4J_INSTALL_LOCATION/.install4j/" + executableName + ".service\" 2>/dev/null\n");
                    linkCleanupScript.append("rm \"$I4J_INSTALL_LOCATION/.install4j/systemd_nolinks\" 2>/dev/null\n");
                    linkCleanupScript.append("else\n");
                    linkCleanupScript.append(initFileRemove);
                    linkCleanupScript.append("fi\n");
                }
                // The executable's own "stop" call is added in every case, after the systemd or
                // init.d branch.
                linkCleanupScript.append("\"$I4J_INSTALL_LOCATION/" + executablePath + "\" stop 1>/dev/null 2>/dev/null\n");
                // With systemd, the reload drops the deleted unit; without it, the init.d link is
                // removed once more.
                if (useSystemd) {
                    linkCleanupScript.append(systemdCheck);
                    linkCleanupScript.append("/usr/bin/systemctl --no-ask-password daemon-reload 2>/dev/null\n");
                    linkCleanupScript.append("fi\n");
                } else {
                    linkCleanupScript.append(initFileRemove);
                }
            }
        } else if (!launcher.isExcludeFromMenu()) {
            // Launchers that are not services and not excluded from the menu are linked into
            // /usr/local/bin, and the cleanup removes the link by executable name.
            installScript.append("ln -sf \"$I4J_INSTALL_LOCATION/" + executablePath + "\" /usr/local/bin/\n");
            linkCleanupScript.append("rm \"/usr/local/bin/" + eConfig.getExecutableName(true) + "\" 2>/dev/null\n");
        }
        // Only GUI launchers shown in the menu get a desktop file; the menu name falls back to the
        // launcher name when it is empty.
        if (eConfig.getExecutableMode() == ExecutableMode.GUI && !launcher.isExcludeFromMenu()) {
            String menuName = launcher.getMenuName(true);
            if (menuName.isEmpty())
                menuName = launcher.getName(true);

            DesktopFile desktopFile = new DesktopFile(menuName, "/bin/sh \"$I4J_INSTALL_LOCATION/" + executablePath + "\" %U");
            desktopFile.addToMain("StartupWMClass", getCustomLauncherFiles().getWindowClass(launcher));
            File iconFile = IconFileResolver.getIconFile(launcher);
            // The icon is packed as .install4j/<executable>.png with mode 420, which is octal
            // 0644.
            if (iconFile != null) {
                String iconFilePath = ".install4j/" + eConfig.getExecutableName(true) + ".png";
                var archiveBuilder = getArchiveWriter();
                String resolvedFilePath = resolvePath(iconFilePath);
                archiveBuilder.addEntry(new ArchiveEntry2(resolvedFilePath, 420, iconFile));
                desktopFile.addToMain("Icon", "$I4J_INSTALL_LOCATION/" + iconFilePath);
            }
            // The desktop file lives in .install4j under the name MenuHelper derives from the
            // install directory and executable name.
            String desktopFileName = "\"$I4J_INSTALL_LOCATION/.install4j/" + MenuHelper.getRelativeDesktopFileName(getInstallerConfig().getInstallDir(true), eConfig.getExecutableName(true)) + ".desktop\"";
            desktopFile.addContent(launcher.getDesktopFileContent().getText(true));
            // At install time the file is written, then registered with xdg-desktop-menu; the
            // cleanup unregisters it before deleting it.
            appendConfigFile(installScript, desktopFile, desktopFileName);
            installScript.append(createVersionedOption("install", desktopFileName));
            linkCleanupScript.append(createVersionedOption("uninstall", desktopFileName));
            linkCleanupScript.append("rm " + desktopFileName + " 2>/dev/null\n");
            // topLevelDesktopFiles (true by default) also copies the desktop file into the
            // installation root and marks it executable; the cleanup removes the copy.
            if (getContext().getBooleanProperty("topLevelDesktopFiles", true)) {
                String desktopTopLevelFileName = "\"$I4J_INSTALL_LOCATION/" + eConfig.getExecutableName(true) + ".desktop\"";
                installScript.append("cp " + desktopFileName + " " + desktopTopLevelFileName + "\n");
                installScript.append("chmod +x " + desktopTopLevelFileName + "\n");
                linkCleanupScript.append("rm " + desktopTopLevelFileName + " 2>/dev/null\n");
            }
        }
    }

    private void addServiceFile(Launcher2 launcher, String executablePath, String serviceFileName, boolean serviceMode) {
        // The launcher's custom service file content is added to the generated unit before it is
        // written.
        ServiceFile serviceFile = ServiceFile.createForServiceLauncher(executablePath, launcher.getName(true), serviceMode);
        serviceFile.addContent(launcher.getServiceFileContent().getText(true));
        appendConfigFile(installScript, serviceFile, serviceFileName);
    }

    // Emits a shell command that writes the file's content to the given path.
    private static void appendConfigFile(StringBuffer sb, UnixConfigFile configFile, String configFileName) {
        StringWriter stringWriter = new StringWriter();
        // The escaping writer puts a backslash before each double quote and backslash, so the
        // content fits in a double-quoted shell string. $ is not escaped, so $I4J_INSTALL_LOCATION
        // expands when the script runs.
        try (EscapingWriter escapingWriter = new EscapingWriter(stringWriter)) {
            configFile.print(escapingWriter);
        }
        // The shell removes the escaping inside the quotes, -e lets echo interpret the remaining
        // backslash sequences such as \n, and > overwrites any existing file.
        sb.append("/bin/echo -e \"").append(stringWriter.getBuffer()).append("\" > " + configFileName + "\n");
    }

    @NotNull
    private static String createVersionedOption(String action, String desktopFileName) {
        // The desktop file is installed or uninstalled system-wide, with errors discarded.
        return "xdg-desktop-menu " + action + " --mode system " + desktopFileName + " 2>/dev/null\n";
    }

    @Override
    public String getTypeName() {
        // Overrides the "unix" type name of UnixCompiler.
        return PLATFORM_ID;
    }

    @Override
    public AbstractMediaSet getArchiveConfig() {
        // The inherited archive config is returned as the package media through
        // getInstallerConfig.
        return getInstallerConfig();
    }

    @Override
    public InstallerConfigBase getProject() {
        return getInstallerConfig();
    }
}
