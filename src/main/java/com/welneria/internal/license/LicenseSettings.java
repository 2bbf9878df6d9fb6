/*
 * Holds the license part of the settings in memory and maps it to and from one licenseSettings
 * element. validate checks the stored key and returns a status code, which the caller stores with
 * setStatus for isLicensed. Only the key, the suffix and the licensee are written and read, so the
 * status starts at -1 in every session and is never persisted.
 */
package com.welneria.internal.license;

import java.awt.Component;

import org.jdom2.Element;

/**
 * The license part of the application settings: the key with its suffix (the authentication file
 * of a floating license), the licensee shown after a successful check, and the status of the last
 * check. Stored as the licenseSettings element of the settings file.
 */
public class LicenseSettings {
    /**
     * Package-visible so that LicensePanel builds floating keys with the same prefix.
     */
    static final String FLOATING_PREFIX = "FLOAT:";

    private static final String ELEMENT_NAME = "licenseSettings";
    private static final String KEY_ATTRIBUTE = "key";
    private static final String KEY_SUFFIX_ATTRIBUTE = "keySuffix";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String COMPANY_ATTRIBUTE = "company";

    private String key = "";
    private String keySuffix = "";
    private String name = "";
    private String company = "";
    /**
     * -1 until setStatus runs, so isLicensed is false before any check.
     */
    private int status = -1;
    // The key handed out by a floating license server; the license server stand-in hands out none.
    private String floatingKey = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFloatingKey() {
        return floatingKey;
    }

    public void setKeySuffix(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public void setLicensee(String name, String company) {
        this.name = name;
        this.company = company;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Whether the last check accepted the key as a licence (a non-negative status).
     */
    public boolean isLicensed() {
        // -1 fails this test, although LicenseInfo.validate counts it as accepted.
        return status >= 0;
    }

    public boolean isEmpty() {
        // A key of only whitespace counts as empty.
        return key.trim().isEmpty();
    }

    /**
     * Checks the key and returns its status: -1 or a non-negative value for an accepted key, the
     * negative codes of LicenseErrors otherwise. A floating key, "FLOAT:host[:port]" with the
     * authentication file as the key suffix, asks its license server. The check
     * data for other keys is not part of this code base, so they are reported invalid.
     */
    public int validate(Component parent, LicenseClient.CollisionListener collisionListener, boolean console) {
        // The prefix check is case-sensitive.
        if (key.startsWith(FLOATING_PREFIX)) {
            // For example key "FLOAT:host:7000" with suffix "auth.xml" connects to host on port
            // 7000 and reports the file name "auth.xml".
            return new LicenseClient(key.substring(FLOATING_PREFIX.length()), keySuffix).requestLicense();
        }
        return LicenseErrors.INVALID;
    }

    public void writeElement(Element parent) {
        // Each call adds a new element, so writing twice into the same parent leaves two elements.
        Element element = new Element(ELEMENT_NAME);
        element.setAttribute(KEY_ATTRIBUTE, key);
        element.setAttribute(KEY_SUFFIX_ATTRIBUTE, keySuffix);
        element.setAttribute(NAME_ATTRIBUTE, name);
        element.setAttribute(COMPANY_ATTRIBUTE, company);
        parent.addContent(element);
    }

    public void readElement(Element parent) {
        Element element = parent.getChild(ELEMENT_NAME);
        // Without the element the current values stay; a missing attribute reads as an empty
        // string.
        if (element != null) {
            key = element.getAttributeValue(KEY_ATTRIBUTE, "");
            keySuffix = element.getAttributeValue(KEY_SUFFIX_ATTRIBUTE, "");
            name = element.getAttributeValue(NAME_ATTRIBUTE, "");
            company = element.getAttributeValue(COMPANY_ATTRIBUTE, "");
        }
    }
}
