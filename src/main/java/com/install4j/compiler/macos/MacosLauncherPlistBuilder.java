/*
 * Produces macOS launcher executables that carry their configuration inside the binary.
 * createLauncherFile stores a launcher config file in the compiler's file store under .install4j,
 * named with a checksum of the executable path. It then takes a signed stub, embeds the launcher
 * plist into it as a Mach-O section and, when asked, signs it. writeBaseDirEntries extends the
 * plist with the bundle name, the same checksum id and, for services, a service control mode, so
 * the plist and the stored config file share one id.
 */
package com.install4j.compiler.macos;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.install4j.security.Pkcs11Exception;
import com.install4j.codesign.CodeSigner;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.f.a.macho.MachOFile;
import com.install4j.compiler.build.LauncherGenerator;
import com.install4j.config.launcher.Launcher2;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.runtime.installer.platform.macos.PlistHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MacosLauncherPlistBuilder extends AbstractMacPlistBuilder {
    public MacosLauncherPlistBuilder(Launcher2 launcherConfig, MacCompilerContext context) {
        super(launcherConfig, context);
    }

    @Override
    protected void writeBaseDirEntries(PrintWriter pw, String appHome, String launcherDir) throws BuildException {
        super.writeBaseDirEntries(pw, appHome, launcherDir);
        pw.println("<key>CFBundleName</key>");
        pw.println("<string>" + PlistHelper.quoteCharacters(compiler.getProjectConfig().getTemplates().getShortName(true)) + "</string>");
        pw.println("<key>i4j.configFileId</key>");
        pw.println("<string>" + PlistHelper.quoteCharacters(getConfigFileId()) + "</string>");
        if (config.getExecutableSettings().getExecutableConfig().getExecutableMode() == ExecutableMode.SERVICE) {
            // The macLegacyServiceControl property, false by default, selects "legacy"; otherwise
            // the value is "true".
            String useJunixsocket = compiler.getBooleanProperty("macLegacyServiceControl", false) ? "legacy" : Boolean.TRUE.toString();
            pw.println("<key>i4j.service</key>");
            pw.println("<string>" + useJunixsocket + "</string>");
        }
    }

    public File createLauncherFile(SigningKeyHolder signingKey, boolean signLauncher) throws IOException, BuildException {
        context.getCompilerConfig().getFileStore().getOrCreateDirectory(".install4j").addEntry("i4jlauncher.config." + getConfigFileId(), createLauncherConfigFile(context.getCompilerConfig().getFileStore()));

        File stubFile = createSignedStub(false);
        // embed the launcher plist as a length-prefixed binary plist section
        MachOFile.rewrite(stubFile, f -> {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writePlist(baos, false);
            NSObject obj = PropertyListParser.parse(baos.toByteArray());
            baos.reset();
            baos.writeBytes(new byte[4]);
            BinaryPropertyListWriter.write(obj, baos);
            byte[] byteArray = baos.toByteArray();
            ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).putInt(byteArray.length - 4);
            f.addSection("com.install4j", byteArray);
        });
        // Signing happens when a key exists or signLauncher is set. With no key the signer is
        // created for ad hoc signing, which the log text reflects.
        if (signingKey != null || signLauncher) {
            context.getLogger().info("Signing launcher" + (signingKey == null ? " (adhoc)" : ""));
            try {
                CodeSigner signer = MacosCompiler.createCodeSigner(signingKey, context, true, null, false);
                signer.setIdentifier(getBundleIdentifier());
                String macEntitlementsFile = config.getMacEntitlementsFile(true);
                // Entitlements are loaded only when a non-blank file is configured, and that file
                // is resolved relative to the launcher config.
                if (macEntitlementsFile != null && !macEntitlementsFile.trim().isEmpty()) {
                    signer.loadEntitlements(LauncherFiles.resolveFile(macEntitlementsFile, config));
                }
                signer.sign(stubFile);
            } catch (Pkcs11Exception e) {
                throw new BuildException(e);
            }
        }

        return stubFile;
    }

    /**
     * The id is derived from the executable path checksum, so the config file name and the plist
     * entry stay in step. IOException is wrapped in BuildException.
     */
    private String getConfigFileId() throws BuildException {
        try {
            return LauncherGenerator.executablePathChecksum(config, context.getCompilerConfig());
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }
}
