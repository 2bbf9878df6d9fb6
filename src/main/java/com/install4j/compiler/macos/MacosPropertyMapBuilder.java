/*
 * Builds the launcher property map for macOS executables. It uses the "exe4j." message key prefix
 * and adds entries for the executable and distribution directories, the splash bitmap and several
 * boolean flags taken from the launcher and the compiler context. Path values are converted to
 * Unix form by quote, and only paths that start with a slash count as absolute.
 */
package com.install4j.compiler.macos;

import com.install4j.compiler.build.FileTreeNode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.PropertyMapBuilder;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.SplashScreenConfig;

public class MacosPropertyMapBuilder extends PropertyMapBuilder {
    private final MacCompilerContext context;
    private final Launcher2 launcher;

    public MacosPropertyMapBuilder(Launcher2 launcher, ConfigStore store, String idReplacement, MacCompilerContext context, FileTreeNode fileResolver) {
        super(launcher.getExecutableSettings(), store, idReplacement, fileResolver);
        this.context = context;
        this.launcher = launcher;
    }

    @Override
    protected String getMessageKeyPrefix() {
        return "exe4j.";
    }

    @Override
    protected void buildMessages() throws BuildException {
        super.buildMessages();
        ExecutableConfig exe = settings.getExecutableConfig();
        SplashScreenConfig splashScreen = settings.getSplashScreenConfig();
        setMessage(10001, exe.getExecutableDir(true));
        setMessage(10002, splashScreen.getCachedBitmapName());
        setMessage(148, exe.getDistributionDir(true));
        setMessage(10006, toFlag(context.isSingleBundle()));
        setMessage(10007, toFlag(launcher.isSwtApp()));
        ExecutableMode executableMode = launcher.getExecutableSettings().getExecutableConfig().getExecutableMode();
        // This flag is true for both GUI and installer modes and false for any other mode.
        setMessage(162, toFlag(executableMode == ExecutableMode.GUI || executableMode == ExecutableMode.INSTALLER));
        setMessage(10011, toFlag(context.getContext().getBuildOptions().isVerbose()));
    }

    @Override
    protected String quote(String str) {
        // A leading tilde becomes ${HOME}, backslashes become slashes and semicolon separators
        // become colons; for example "~\lib;x" turns into "${HOME}/lib:x".
        String s = str;
        if (s.startsWith("~")) {
            s = "${HOME}" + s.substring(1);
        }
        String replaced = s.replace('\\', '/');
        return replaced.replace(';', ':');
    }

    @Override
    protected boolean isAbsolutePath(String s) {
        // Drive-letter paths such as "C:/x" are therefore treated as relative.
        return s.startsWith("/");
    }

    @Override
    protected String escape(String str) {
        // Only the superclass escaping applies; Properties.store escapes the rest when the
        // launcher config file is written.
        return super.escape(str);
    }
}
