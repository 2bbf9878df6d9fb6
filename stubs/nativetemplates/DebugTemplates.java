// Stands in for the maker's debug launcher templates (debug_installer and debug_uninstaller, as .sh and
// .bat), which the build reads from the temp directory and fills in for a debug installer (-g). These
// scripts start the installer or uninstaller class from the runtime jar in the debug directory; the build
// replaces @VM_PARAMETERS@ and @ARGUMENTS@.
package nativetemplates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DebugTemplates {

    /**
     * Writes the four templates into the directory given as the first argument.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        String[][] scripts = {{"debug_installer", "com.install4j.runtime.installer.Installer"}, {"debug_uninstaller", "com.install4j.runtime.installer.Uninstaller"}};
        for (String[] script : scripts) {
            Files.writeString(new File(dir, script[0] + ".sh").toPath(),
                    "#!/bin/sh\ncd \"`dirname \"$0\"`\"\njava @VM_PARAMETERS@ -classpath i4jruntime.jar:user.jar " + script[1] + " @ARGUMENTS@ \"$@\"\n");
            Files.writeString(new File(dir, script[0] + ".bat").toPath(),
                    "@echo off\r\ncd /d \"%~dp0\"\r\njava @VM_PARAMETERS@ -classpath i4jruntime.jar;user.jar " + script[1] + " @ARGUMENTS@ %*\r\n");
        }
    }
}
