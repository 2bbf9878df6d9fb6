/*
 * Holds the message keys shared with the native launcher.
 */
package com.install4j.runtime.launcher;

/**
 * The launcher constants of the installer runtime. The native launcher reads message i of
 * MESSAGE_IDS under id 1000 + i.
 */
public class LauncherConstants {
    /**
     * The order is fixed by the ids: "NoJvmFound" at index 1 is id 1001, so inserting or removing
     * a key shifts every later id.
     */
    public static final String[] MESSAGE_IDS = {"MessageBoxTitle", "NoJvmFound", "JvmInPath",
            "JvmEnvVar", "JvmDefinedPath", "JvmStart2", "FileNotFound",
            "WrongParameters", "EnvVarNotDefined", "InternalError", "MainClassNotFound",
            "MainMethodNotFound", "ErrorDialogCaption", "ErrorDialogOk", "ErrorDialogText",
            "PowerUserRequired", "NoJvmFound3264", "JvmEnvVar32", "JvmEnvVar64",
            "JvmDefinedPath32", "JvmDefinedPath64", "UnpackAntiVirus"};
}
