// The macOS launcher of the installer runtime. The compiler names it as the main class in the
// Info.plist of bundles and reads the executable path of a bundle through it.
package com.install4j.runtime.launcher;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class MacLauncher {

    /**
     * The executable path inside a bundle, starting at the bundle directory, as named by
     * CFBundleExecutable in the bundle's Info.plist. Without a readable Info.plist the default
     * stub name is used.
     */
    public static String getMacBundleExecutablePath(@Nullable File infoPlist) {
        // This default is used when no Info.plist is given, when it cannot be parsed, when its
        // root is not a dictionary, or when it has no CFBundleExecutable.
        String executable = "JavaApplicationStub";
        if (infoPlist != null) {
            try {
                // A root that is not a dictionary throws a ClassCastException, and the catch below
                // turns that into the default.
                NSObject value = ((NSDictionary)PropertyListParser.parse(infoPlist)).get("CFBundleExecutable");
                if (value != null) {
                    executable = value.toJavaObject().toString();
                }
            } catch (Exception ignored) {
            }
        }
        // The result starts with '/', e.g. "/Contents/MacOS/JavaApplicationStub", so it can be
        // appended to the bundle directory path.
        return "/Contents/MacOS/" + executable;
    }
}
