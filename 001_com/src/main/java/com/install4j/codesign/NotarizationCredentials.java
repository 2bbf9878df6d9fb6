package com.install4j.codesign;

import java.io.File;

/**
 * Holds either Apple ID fields or API key fields. Fields of the other auth type are null.
 */
public class NotarizationCredentials {
    private static final String PROFILE_PREFIX = "@profile:";

    public enum AuthType {
        PASSWORD,
        KEYCHAIN_PROFILE,
        API_KEY
    }

    private final AuthType authType;
    private final String secret;
    private final String appleId;
    private final String apiKeyId;
    private final String issuerId;
    private final File keyFile;

    public NotarizationCredentials(String appSpecificPassword, String appleId) {
        // A "@profile:" prefix selects a keychain profile, and the prefix is removed:
        // "@profile:ci" gives the secret "ci". A null password counts as PASSWORD with a null
        // secret.
        this.authType = isKeychainProfile(appSpecificPassword) ? AuthType.KEYCHAIN_PROFILE : AuthType.PASSWORD;
        this.secret = authType == AuthType.KEYCHAIN_PROFILE ? appSpecificPassword.substring(PROFILE_PREFIX.length()) : appSpecificPassword;
        this.appleId = appleId;
        this.apiKeyId = null;
        this.issuerId = null;
        this.keyFile = null;
    }

    public NotarizationCredentials(String apiKeyId, String issuerId, File keyFile) {
        this.authType = AuthType.API_KEY;
        this.secret = null;
        this.appleId = null;
        this.apiKeyId = apiKeyId;
        this.issuerId = issuerId;
        this.keyFile = keyFile;
    }

    public AuthType getAuthType() { return authType; }
    public String getSecret() { return secret; }
    public String getAppleId() { return appleId; }
    public String getApiKeyId() { return apiKeyId; }
    public String getIssuerId() { return issuerId; }
    public File getKeyFile() { return keyFile; }

    /**
     * Null-safe: null is never a keychain profile.
     */
    public static boolean isKeychainProfile(String appSpecificPassword) {
        return appSpecificPassword != null && appSpecificPassword.startsWith(PROFILE_PREFIX);
    }

}
