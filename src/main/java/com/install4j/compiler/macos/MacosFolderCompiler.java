/*
 * Compiles a macOS folder media on top of the DMG compiler. Each launcher, and the uninstaller
 * launcher too, is created through MacosCompiler, and the resulting file is marked as excluded.
 * Signing happens only when notarization has been prepared for the build context; otherwise a null
 * key is passed. The JRE is looked up in a jre.bundle under .install4j.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.util.ProgressRange;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.params.BundleParamsBuilder;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.macos.MacosFolderMedia;
import com.install4j.launcher2.BuildException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jooq.lambda.fi.util.function.CheckedConsumer;

public class MacosFolderCompiler extends AbstractMacDmgCompiler {
    public MacosFolderCompiler(MacosFolderMedia dmgConfig, MediaBuilder builder) {
        super(dmgConfig, builder);
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new BundleParamsBuilder(this);
    }

    @Override
    protected void compileLauncher(Launcher2 launcher, ProgressRange progressRange, List<String> customIntVariables, Map<String, String> customStringVariables) throws BuildException, InterruptedException, IOException {
        File launcherFileForBundle = MacosCompiler.createLauncher(launcher, this, getSigningKeyIfNeeded(), customIntVariables, customStringVariables);
        addExcludedFile(launcherFileForBundle);
    }

    @Override
    protected void createUninstaller(ProgressRange progressRange, List<String> customIntVariables, Map<String, String> customStringVariables) throws BuildException, InterruptedException, IOException {
        // The superclass uninstaller is created first. The callback then gives the uninstaller
        // launcher the same treatment as compileLauncher: launcher properties are appended before
        // the launcher file is built, and the custom launcher file is registered afterwards.
        super.createUninstaller(progressRange, customIntVariables, customStringVariables);
        runWithUninstaller((CheckedConsumer<Launcher2>) launcher -> {
            appendLauncherProperties(launcher);
            File launcherFileForBundle = MacosCompiler.createLauncher(launcher, this, getSigningKeyIfNeeded(), customIntVariables, customStringVariables);
            addExcludedFile(launcherFileForBundle);
            addCustomLauncherFile(launcher);
        });
    }

    @Override
    protected List<String> getJreSearchPaths() {
        String jreBundle = ".install4j/jre.bundle/Contents/Home";
        return Arrays.asList(jreBundle, jreBundle + "/jre");
    }

    private SigningKeyHolder getSigningKeyIfNeeded() throws BuildException {
        // Returns null when notarization is not prepared, so createLauncher receives no key;
        // otherwise the key comes from notarizing the media config.
        return MacosCompiler.isNotarizationPrepared(getContext()) ? getContext().notarize(getMediaConfig(), getLogger()) : null;
    }
}
