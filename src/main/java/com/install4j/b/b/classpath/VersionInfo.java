/*
 * Holds the Windows version-info settings of a launcher as a configuration section: an include
 * flag and seven text attributes. Each setter reports the old and new value to recordChange before
 * it assigns, and each getter passes the stored text with the caller's resolve flag to
 * resolvePath. When an ApplicationHolder is bound, the company name and product version come from
 * it instead of from this section, and those two attributes are then neither written nor read.
 * writeExtras stores all values as attributes of a new versionInfo child element, and readExtras
 * loads them back from the element it is given.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ApplicationHolder;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class VersionInfo extends ConfigSection {
    @XsdDoc(value = "When true, the version-info metadata is embedded in the executable; the other attributes only take effect in that case. When false, the executable carries no version-info resource.", product = "exe4j")
    public static final String INCLUDE = "include";
    @XsdDoc(value = "Numeric version in the form a.b.c.d (each part 0–65535). Required by Windows for valid version-info resources.", product = "exe4j")
    public static final String FILE_VERSION = "fileVersion";
    /**
     * These attribute names have no schema text, but each is used both as the XML attribute name
     * and as the key passed to recordChange, just like the documented ones.
     */
    public static final String COMPANY_NAME = "companyName";
    public static final String FILE_DESCRIPTION = "fileDescription";
    public static final String LEGAL_COPYRIGHT = "legalCopyright";
    @XsdDoc(value = "Same numeric format as fileVersion (a.b.c.d).", product = "exe4j")
    public static final String PRODUCT_VERSION = "productVersion";
    public static final String PRODUCT_NAME = "productName";
    public static final String INTERNAL_NAME = "internalName";

    @XsdElementName
    @XsdDoc(value = "Windows version-info resource embedded in the executable; visible in the file's Properties dialog.", product = "exe4j")
    public static final String VERSION_INFO = "versionInfo";

    /**
     * The defaults are false for the flag and empty text for every string; the fields start at
     * these values, and writeExtras passes each default along with its current value.
     */
    private static final boolean DEFAULT_INCLUDE = false;

    private static final String DEFAULT_FILE_VERSION = "";

    private static final String DEFAULT_COMPANY_NAME = "";

    private static final String DEFAULT_FILE_DESCRIPTION = "";
    private static final String DEFAULT_LEGAL_COPYRIGHT = "";
    private static final String DEFAULT_PRODUCT_VERSION = "";
    private static final String DEFAULT_PRODUCT_NAME = "";
    private static final String DEFAULT_INTERNAL_NAME = "";

    private boolean included = DEFAULT_INCLUDE;

    private String fileVersion = DEFAULT_FILE_VERSION;
    private String companyName = DEFAULT_COMPANY_NAME;
    private String fileDescription = DEFAULT_FILE_DESCRIPTION;
    private String legalCopyright = DEFAULT_LEGAL_COPYRIGHT;
    private String productVersion = DEFAULT_PRODUCT_VERSION;
    private String productName = DEFAULT_PRODUCT_NAME;
    private String internalName = DEFAULT_INTERNAL_NAME;

    /**
     * Null when the one-argument constructor is used; when set, it takes over the publisher and
     * version values.
     */
    private ApplicationHolder valueBinding;

    /**
     * Without a binding, the company name and product version are stored and persisted by this
     * section.
     */
    public VersionInfo(ProjectFile config) {
        super(config);
    }

    /**
     * With a binding, getCompanyName and getProductVersion ask the holder, and persistence skips
     * those two attributes.
     */
    public VersionInfo(ProjectFile config, ApplicationHolder valueBinding) {
        super(config);
        this.valueBinding = valueBinding;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        // recordChange runs before the assignment, so it still sees the previous value as the old
        // one.
        recordChange(INCLUDE, this.included, included);
        this.included = included;
    }

    /**
     * The stored name and the resolve flag are both handed to resolvePath, which produces the
     * returned text; every plain string getter below works the same way.
     */
    public String getInternalName(boolean resolve) {
        return resolvePath(internalName, resolve);
    }

    public void setInternalName(String internalName) {
        recordChange(INTERNAL_NAME, this.internalName, internalName);
        this.internalName = internalName;
    }

    public String getFileVersion(boolean resolve) {
        return resolvePath(fileVersion, resolve);
    }

    public void setFileVersion(String fileVersion) {
        recordChange(FILE_VERSION, this.fileVersion, fileVersion);
        this.fileVersion = fileVersion;
    }

    public String getCompanyName(boolean resolve) {
        // The bound holder wins: while it is set, the stored companyName is ignored, even though
        // setCompanyName still records and stores a value.
        if (valueBinding != null) {
            return valueBinding.getPublisher(resolve);
        }
        return resolvePath(companyName, resolve);
    }

    public void setCompanyName(String companyName) {
        recordChange(COMPANY_NAME, this.companyName, companyName);
        this.companyName = companyName;
    }

    public String getFileDescription(boolean resolve) {
        return resolvePath(fileDescription, resolve);
    }

    public void setFileDescription(String fileDescription) {
        recordChange(FILE_DESCRIPTION, this.fileDescription, fileDescription);
        this.fileDescription = fileDescription;
    }

    public String getLegalCopyright(boolean resolve) {
        return resolvePath(legalCopyright, resolve);
    }

    public void setLegalCopyright(String legalCopyright) {
        recordChange(LEGAL_COPYRIGHT, this.legalCopyright, legalCopyright);
        this.legalCopyright = legalCopyright;
    }

    public String getProductVersion(boolean resolve) {
        // As with the company name, a bound holder overrides the stored productVersion and is
        // asked with the same resolve flag.
        if (valueBinding != null) {
            return valueBinding.getVersion(resolve);
        }
        return resolvePath(productVersion, resolve);
    }

    public void setProductVersion(String productVersion) {
        recordChange(PRODUCT_VERSION, this.productVersion, productVersion);
        this.productVersion = productVersion;
    }

    public String getProductName(boolean resolve) {
        return resolvePath(productName, resolve);
    }

    public void setProductName(String productName) {
        recordChange(PRODUCT_NAME, this.productName, productName);
        this.productName = productName;
    }

    @Override
    public void writeExtras(Element element) {
        // A fresh versionInfo element is built on each call, filled with attributes, and then
        // attached to the given element by addChild.
        Element versionInfoEl = new Element(VERSION_INFO);
        writeBoolean(versionInfoEl, INCLUDE, included, DEFAULT_INCLUDE);
        writeString(versionInfoEl, FILE_VERSION, fileVersion, DEFAULT_FILE_VERSION);
        writeString(versionInfoEl, FILE_DESCRIPTION, fileDescription, DEFAULT_FILE_DESCRIPTION);
        writeString(versionInfoEl, LEGAL_COPYRIGHT, legalCopyright, DEFAULT_LEGAL_COPYRIGHT);
        writeString(versionInfoEl, INTERNAL_NAME, internalName, DEFAULT_INTERNAL_NAME);
        writeString(versionInfoEl, PRODUCT_NAME, productName, DEFAULT_PRODUCT_NAME);
        // Company name and product version are persisted only when unbound, because while bound
        // the getters never return the stored values.
        if (valueBinding == null) {
            writeString(versionInfoEl, COMPANY_NAME, companyName, DEFAULT_COMPANY_NAME);
            writeString(versionInfoEl, PRODUCT_VERSION, productVersion, DEFAULT_PRODUCT_VERSION);
        }
        addChild(versionInfoEl, element);
    }

    @Override
    public void readExtras(Element element) {
        // Each read uses the field's current value as its fallback, so an attribute missing from
        // the element leaves that field unchanged.
        included = readBoolean(element, INCLUDE, included);
        fileVersion = readString(element, FILE_VERSION, fileVersion);
        fileDescription = readString(element, FILE_DESCRIPTION, fileDescription);
        legalCopyright = readString(element, LEGAL_COPYRIGHT, legalCopyright);
        internalName = readString(element, INTERNAL_NAME, internalName);
        productName = readString(element, PRODUCT_NAME, productName);
        // While bound, the stored company name and product version keep whatever values they
        // already had.
        if (valueBinding == null) {
            companyName = readString(element, COMPANY_NAME, companyName);
            productVersion = readString(element, PRODUCT_VERSION, productVersion);
        }
    }
}
