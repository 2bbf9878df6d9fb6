/*
 * Carries one build's options from the build step or command line to the compiler. The eight flags
 * are final and fixed by the constructor. Media selection, variable overrides and the
 * build-selected flag are set afterwards through setters. Key store passwords are filled into the
 * map that getKeyStorePasswords returns. Nothing here validates values; a null media type or build
 * id array means no restriction.
 */
package com.install4j.compiler;

import com.install4j.compiler.build.SigningPlatform;
import com.install4j.config.variable.Variable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Options of one build: the build type and flags from the build step or the command line, and from
 * the command line also the media selection, variable overrides and key store passwords.
 */
public class BuildSettings {
    private final BuildType buildType;
    private final boolean verbose;
    private final boolean keepTempDir;
    private final boolean noCompression;
    private final boolean noSigning;
    private final boolean skipJreBundle;
    private final boolean debugBuild;
    private final boolean noNotarization;

    private String[] mediaTypes;
    private String[] buildIds;
    private boolean buildSelected;
    /**
     * Keyed by category (a media file id or a platform, null for none) and then by variable name.
     */
    private Map<String, Map<String, Variable>> variableOverrides = Map.of();
    /**
     * A final EnumMap that getKeyStorePasswords hands out directly, so callers add passwords to it
     * in place. It keeps one password per signing platform, and putting a platform again replaces
     * its password.
     */
    private final Map<SigningPlatform, String> keyStorePasswords = new EnumMap<>(SigningPlatform.class);

    public BuildSettings(BuildType buildType, boolean verbose, boolean keepTempDir, boolean noCompression, boolean noSigning,
                         boolean skipJreBundle, boolean debugBuild, boolean noNotarization) {
        this.buildType = buildType;
        this.verbose = verbose;
        this.keepTempDir = keepTempDir;
        this.noCompression = noCompression;
        this.noSigning = noSigning;
        this.skipJreBundle = skipJreBundle;
        this.debugBuild = debugBuild;
        this.noNotarization = noNotarization;
    }

    public BuildType getBuildType() {
        return buildType;
    }

    /**
     * True only for BuildType.DRY_RUN; every other build type returns false.
     */
    public boolean isTestOnly() {
        return buildType == BuildType.DRY_RUN;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isKeepTempDir() {
        return keepTempDir;
    }

    public boolean isNoCompression() {
        return noCompression;
    }

    public boolean isNoSigning() {
        return noSigning;
    }

    public boolean isSkipJreBundle() {
        return skipJreBundle;
    }

    public boolean isDebugBuild() {
        return debugBuild;
    }

    public boolean isNoNotarization() {
        return noNotarization;
    }

    /**
     * Null builds all media types.
     */
    public String[] getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    /**
     * Null builds all media files.
     */
    public String[] getBuildIds() {
        return buildIds;
    }

    public void setBuildIds(String[] buildIds) {
        this.buildIds = buildIds;
    }

    public boolean isBuildSelected() {
        return buildSelected;
    }

    public void setBuildSelected(boolean buildSelected) {
        this.buildSelected = buildSelected;
    }

    /**
     * Starts as an empty map that cannot be modified; setVariableOverrides replaces the whole map
     * rather than merging into it.
     */
    public Map<String, Map<String, Variable>> getVariableOverrides() {
        return variableOverrides;
    }

    public void setVariableOverrides(Map<String, Map<String, Variable>> variableOverrides) {
        this.variableOverrides = variableOverrides;
    }

    public Map<SigningPlatform, String> getKeyStorePasswords() {
        return keyStorePasswords;
    }
}
