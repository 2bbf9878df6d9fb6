// The Unix launcher of the installer runtime. The wrapper classes that LauncherGenerator writes
// call start, which runs the launcher's main class in the same JVM.
package com.install4j.runtime.launcher;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class UnixLauncher {
    private UnixLauncher() {
    }

    /**
     * targetPath is the main class, for a module launch "/module/class". The launcher properties
     * only concern the runtime's own launcher and are not used here.
     */
    public static void start(String targetPath, String mode, String launcherHash, Properties properties, String[] args) throws Throwable {
        // Drops everything up to the last '/', so "/mymodule/com.example.Main" gives
        // "com.example.Main". A plain class name stays whole because lastIndexOf returns -1.
        String className = targetPath.substring(targetPath.lastIndexOf('/') + 1);
        try {
            // main is found with getMethod and invoked with a null target, so it must be public
            // and static.
            Class.forName(className).getMethod("main", String[].class).invoke(null, (Object)args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception that main itself threw.
            throw e.getCause();
        }
    }
}
