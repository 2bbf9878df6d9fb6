/*
 * Holds the credentials for Apple notarization in one of three modes: an Apple ID with an
 * app-specific password, a stored keychain profile, or an API key with key ID, issuer ID and key
 * file. The mode is fixed by which constructor is used and by the profile prefix. Fields that do
 * not belong to the mode stay null, so callers check getAuthType before reading them.
 */
package com.install4j.codesign;

import java.io.File;

public class NotarizationCredentials {
    /**
     * Marker for the keychain-profile mode; isKeychainProfile and the two-argument constructor
     * both rely on this constant.
     */
    private static final String PROFILE_PREFIX = "@profile:";

    public enum AuthType {
        PASSWORD,
        KEYCHAIN_PROFILE,
        API_KEY
    }

    private final AuthType authType;
    private final String appleIdOrProfile;
    private final String appSpecificPassword;
    private final String apiKeyId;
    private final String issuerId;
    private final File keyFile;

    public NotarizationCredentials(String appleIdOrProfile, String appSpecificPassword) {
        // A "@profile:" prefix selects a keychain profile, and the prefix is removed:
        // "@profile:ci" gives the profile "ci". A null Apple ID counts as PASSWORD and stays
        // null.
        this.authType = isKeychainProfile(appleIdOrProfile) ? AuthType.KEYCHAIN_PROFILE : AuthType.PASSWORD;
        this.appleIdOrProfile = authType == AuthType.KEYCHAIN_PROFILE ? appleIdOrProfile.substring(PROFILE_PREFIX.length()) : appleIdOrProfile;
        this.appSpecificPassword = appSpecificPassword;
        this.apiKeyId = null;
        this.issuerId = null;
        this.keyFile = null;
    }

    /**
     * Always API_KEY mode; the Apple ID, profile and password stay null.
     */
    public NotarizationCredentials(String apiKeyId, String issuerId, File keyFile) {
        this.authType = AuthType.API_KEY;
        this.appleIdOrProfile = null;
        this.appSpecificPassword = null;
        this.apiKeyId = apiKeyId;
        this.issuerId = issuerId;
        this.keyFile = keyFile;
    }

    public AuthType getAuthType() { return authType; }
    public String getAppleIdOrProfile() { return appleIdOrProfile; }
    public String getAppSpecificPassword() { return appSpecificPassword; }
    public String getApiKeyId() { return apiKeyId; }
    public String getIssuerId() { return issuerId; }
    public File getKeyFile() { return keyFile; }

    /**
     * False for null, so a null Apple ID never counts as a profile. The check is case-sensitive
     * and needs the prefix at the very start.
     */
    public static boolean isKeychainProfile(String appleIdOrProfile) {
        return appleIdOrProfile != null && appleIdOrProfile.startsWith(PROFILE_PREFIX);
    }

}
