/*
 * Holds the settings shared by installer applications as a plain bean: icon image files, JVM
 * parameters and arguments, launch flags and Windows version info fields. Each property is a
 * private field with a getter and setter that store and return values as given, without checks or
 * copies. Subclasses add the settings that depend on the kind of application.
 */
package com.install4j.runtime.beans.applications;

import com.install4j.api.beans.Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The bean of an installer application.
 */
public class Application implements Bean {
    /**
     * Starts as an empty, modifiable list. The getter hands out this same list, so callers that
     * add to it change the bean, and the setter replaces it without copying.
     */
    private List<String> customIconImageFiles = new ArrayList<>();
    /**
     * String properties default to empty text rather than null, so readers can use them without a
     * null check until a setter stores null.
     */
    private String vmParameters = "";
    private String arguments = "";
    /**
     * The only flag in this class that is on by default; all the others start off.
     */
    private boolean allowUnattended = true;
    private boolean windowsConsoleExecutable = false;
    private boolean singleInstance = false;
    /**
     * The five versionInfo strings below are separate from this flag; the bean keeps them whatever
     * its value.
     */
    private boolean customizeVersionInfo = false;
    private String versionInfoCopyright = "";
    private String versionInfoFileDescription = "";
    private String versionInfoInternalName = "";
    private String versionInfoFileVersion = "";
    private String versionInfoProductName = "";

    public List<String> getCustomIconImageFiles() {
        return customIconImageFiles;
    }

    public void setCustomIconImageFiles(List<String> customIconImageFiles) {
        this.customIconImageFiles = customIconImageFiles;
    }

    public String getVmParameters() {
        return vmParameters;
    }

    public void setVmParameters(String vmParameters) {
        this.vmParameters = vmParameters;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public boolean isAllowUnattended() {
        return allowUnattended;
    }

    public void setAllowUnattended(boolean allowUnattended) {
        this.allowUnattended = allowUnattended;
    }

    public boolean isWindowsConsoleExecutable() {
        return windowsConsoleExecutable;
    }

    public void setWindowsConsoleExecutable(boolean windowsConsoleExecutable) {
        this.windowsConsoleExecutable = windowsConsoleExecutable;
    }

    public boolean isSingleInstance() {
        return singleInstance;
    }

    public void setSingleInstance(boolean singleInstance) {
        this.singleInstance = singleInstance;
    }

    public boolean isCustomizeVersionInfo() {
        return customizeVersionInfo;
    }

    public void setCustomizeVersionInfo(boolean customizeVersionInfo) {
        this.customizeVersionInfo = customizeVersionInfo;
    }

    public String getVersionInfoCopyright() {
        return versionInfoCopyright;
    }

    public void setVersionInfoCopyright(String versionInfoCopyright) {
        this.versionInfoCopyright = versionInfoCopyright;
    }

    public String getVersionInfoFileDescription() {
        return versionInfoFileDescription;
    }

    public void setVersionInfoFileDescription(String versionInfoFileDescription) {
        this.versionInfoFileDescription = versionInfoFileDescription;
    }

    public String getVersionInfoInternalName() {
        return versionInfoInternalName;
    }

    public void setVersionInfoInternalName(String versionInfoInternalName) {
        this.versionInfoInternalName = versionInfoInternalName;
    }

    public String getVersionInfoFileVersion() {
        return versionInfoFileVersion;
    }

    public void setVersionInfoFileVersion(String versionInfoFileVersion) {
        this.versionInfoFileVersion = versionInfoFileVersion;
    }

    public String getVersionInfoProductName() {
        return versionInfoProductName;
    }

    public void setVersionInfoProductName(String versionInfoProductName) {
        this.versionInfoProductName = versionInfoProductName;
    }
}
