/*
 * Holds the text fields that describe an executable, together with file and product version
 * strings that are also kept as four 16-bit parts each. parseVersion fills the parts leniently, so
 * the version setters and formatVersion accept almost any text.
 */
package com.install4j.resource;

import java.util.StringTokenizer;

public class VersionInfo {

    /**
     * Only a null string fails, because the tokenizer throws on it; any other text is valid since
     * unparsable parts become 0.
     */
    public static boolean isValidVersion(String fileVersion) {
        try {
            parseVersion(fileVersion, new short[4]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    private String companyName = "";
    private String copyright = "";
    private String fileVersion = "";
    private String fileDescription = "";
    private String productName = "";
    private String productVersion = "";
    private String internalName = "";
    private String originalFileName = "";
    private short[] fileVersionParts = new short[4];
    private short[] productVersionParts = new short[4];

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) throws IllegalArgumentException {
        // The parts are updated before the string. A null string throws after the parts were
        // zeroed, leaving the old string in place.
        parseVersion(fileVersion, this.fileVersionParts);
        this.fileVersion = fileVersion;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) throws IllegalArgumentException {
        parseVersion(productVersion, this.productVersionParts);
        this.productVersion = productVersion;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internaleName) {
        this.internalName = internaleName;
    }

    /**
     * Starts with 1
     */
    public short getFileVersionPart(int i) {
        // Valid indexes are 1 to 4; any other index throws ArrayIndexOutOfBoundsException.
        return fileVersionParts[i-1];
    }

    /**
     * Uses the same 1-based indexing as getFileVersionPart.
     */
    public short getProductVersionPart(int i) {
        return productVersionParts[i-1];
    }

    private static void parseVersion(String s, short[] target) {
        // All four parts are reset first. Then up to four tokens, split at commas and dots, are
        // read, and further tokens are ignored.
        short[] parsedTarget = target;
        for (int i = 0; i < 4; i++) {
            target[i] = 0;
        }
        StringTokenizer versionTokenizer = new StringTokenizer(s, ",.", false);
        for (int i = 0; i < 4 && versionTokenizer.hasMoreTokens(); i++) {
            try {
                String versionPart = versionTokenizer.nextToken().trim();
                // A token that does not parse loses its last character until it does: 2beta
                // becomes 2, and a token with no leading digits leaves its part at 0. Values are
                // cut to 16 bits, so 70000 becomes 4464.
                while (!versionPart.isEmpty()) {
                    try {
                        short value = (short)Integer.parseInt(versionPart);
                        parsedTarget[i] = value;
                        break;
                    } catch (NumberFormatException e) {
                        versionPart = versionPart.substring(0, versionPart.length()-1);
                    }
                }
            } catch (Throwable e) {
                // Ignore all errors
            }
        }
    }

    public static String formatVersion(String s) {
        short[] parsed = new short[4];
        parseVersion(s, parsed);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parsed.length; i++) {
            if (i > 0) {
                sb.append(".");
            }
            sb.append(parsed[i]);
        }
        return sb.toString();
    }

}
