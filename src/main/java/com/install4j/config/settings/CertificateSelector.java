/*
 * Stores which signing certificate to use, selected either by issuer and serial number or by
 * label, under a child element whose name the caller picks. Fields change through setters that
 * report to recordChange. applyFromEntry fills them from keystore or token entries, and
 * matchesEntry compares them with such entries. createSource turns the current type and values
 * into a CertificateLocator, which also backs matches and toString.
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XmlElementBean;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.signing.CertificateLocator;
import com.install4j.signing.hardware.token.TokenCertificate;
import com.install4j.signing.keystore.KeystoreCertificate;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@XsdComplexType
public class CertificateSelector extends ConfigSection {
    @XsdDoc("How the certificate is selected. `serial` identifies it by issuer plus serial number; `label` by alias or PKCS#11 label.")
    private static final String TYPE_KEY = "type";

    @XsdDoc("Issuer common name (CN) of the certificate. Used together with `serial` when type=\"serial\".")
    private static final String ISSUER_KEY = "issuer";

    @XsdDoc("Serial number of the certificate (hex). Used together with `issuer` when type=\"serial\".")
    private static final String SERIAL_KEY = "serial";

    @XsdDoc("Subject common name (CN) of the certificate. Informational; not used to look up the key.")
    private static final String SUBJECT_KEY = "subject";
    @XsdDoc("Keystore alias or PKCS#11 object label. Used when type=\"label\".")
    private static final String LABEL_KEY = "label";

    private static final SelectionType DEFAULT_TYPE = SelectionType.SERIAL;
    private static final String DEFAULT_ISSUER = "";
    private static final String DEFAULT_SERIAL = "";
    private static final String DEFAULT_SUBJECT = "";
    private static final String DEFAULT_LABEL = "";

    /**
     * Set once in the constructor, so several selectors can sit under one parent element with
     * different names.
     */
    private final String elementName;

    @NotNull
    private SelectionType type = DEFAULT_TYPE;

    @NotNull
    private String issuer = DEFAULT_ISSUER;

    @NotNull
    private String serial = DEFAULT_SERIAL;

    @NotNull
    private String subject = DEFAULT_SUBJECT;

    @NotNull
    private String label = DEFAULT_LABEL;

    public CertificateSelector(String elementName, ProjectFile projectFile) {
        super(projectFile);
        this.elementName = elementName;
    }

    @NotNull
    public String getIssuer(boolean toFullPath) {
        return resolvePath(this.issuer, toFullPath);
    }

    public void setIssuer(@NotNull String issuer) {
        recordChange(ISSUER_KEY, this.issuer, issuer);
        this.issuer = issuer;
    }

    @NotNull
    public String getSerial(boolean toFullPath) {
        return resolvePath(this.serial, toFullPath);
    }

    public void setSerial(@NotNull String serial) {
        recordChange(SERIAL_KEY, this.serial, serial);
        this.serial = serial;
    }

    @NotNull
    public SelectionType getType() {
        return type;
    }

    public void setType(@NotNull SelectionType type) {
        recordChange(TYPE_KEY, this.type, type);
        this.type = type;
    }

    @NotNull
    public String getLabel(boolean toFullPath) {
        return resolvePath(this.label, toFullPath);
    }

    public void setLabel(@NotNull String label) {
        recordChange(LABEL_KEY, this.label, label);
        this.label = label;
    }

    @NotNull
    public String getSubject(boolean toFullPath) {
        return resolvePath(this.subject, toFullPath);
    }

    public void setSubject(@NotNull String subject) {
        recordChange(SUBJECT_KEY, this.subject, subject);
        this.subject = subject;
    }

    /**
     * For SERIAL, the keystore entry's issuer, subject and serial are copied and the label is
     * cleared. For LABEL, only the label is kept, falling back to empty when the entry has none.
     * Every field goes through a setter, so each change is recorded.
     */
    public void applyFromEntry(@NotNull KeystoreCertificate entry, @NotNull SelectionType type) {
        switch (type) {
            case SERIAL -> {
                setType(SelectionType.SERIAL);
                setIssuer(entry.getIssuer());
                setSubject(entry.getSubject());
                setSerial(entry.getSerial());
                setLabel(DEFAULT_LABEL);
            }
            case LABEL -> {
                setType(SelectionType.LABEL);
                setIssuer(DEFAULT_ISSUER);
                setSubject(DEFAULT_SUBJECT);
                setSerial(DEFAULT_SERIAL);
                setLabel(entry.getLabel() != null ? entry.getLabel() : DEFAULT_LABEL);
            }
        }
    }

    /**
     * Token entries never fill issuer or subject, so both are cleared first. The switch then keeps
     * either the serial or the label, using the empty default when the entry returns null.
     */
    public void applyFromEntry(@NotNull TokenCertificate entry, @NotNull SelectionType type) {
        setIssuer(DEFAULT_ISSUER);
        setSubject(DEFAULT_SUBJECT);
        switch (type) {
            case SERIAL -> {
                setType(SelectionType.SERIAL);
                setSerial(entry.getSerial() != null ? entry.getSerial() : DEFAULT_SERIAL);
                setLabel(DEFAULT_LABEL);
            }
            case LABEL -> {
                setType(SelectionType.LABEL);
                setSerial(DEFAULT_SERIAL);
                setLabel(entry.getLabel() != null ? entry.getLabel() : DEFAULT_LABEL);
            }
        }
    }

    /**
     * Copies other's raw stored fields rather than the resolvePath results of its getters, and
     * records each change through the setters.
     */
    public void copyFrom(CertificateSelector other) {
        setType(other.getType());
        setIssuer(other.issuer);
        setSubject(other.subject);
        setSerial(other.serial);
        setLabel(other.label);
    }

    /**
     * Calls the superclass duplicate directly; the duplicate override below delegates here, so the
     * two methods do not call each other in a loop.
     */
    public CertificateSelector copy() {
        return (CertificateSelector) super.duplicate();
    }

    /**
     * A different type never matches. For SERIAL, issuer and subject must be exactly equal, while
     * the serial goes through sameSerial, which ignores leading zeros and case.
     */
    public boolean matchesEntry(@NotNull KeystoreCertificate entry, @NotNull SelectionType type) {
        if (this.type != type) return false;
        return switch (type) {
            case SERIAL -> issuer.equals(entry.getIssuer()) && subject.equals(entry.getSubject()) && sameSerial(serial, entry.getSerial());
            case LABEL -> label.equals(entry.getLabel());
        };
    }

    public boolean matchesEntry(@NotNull TokenCertificate entry, @NotNull SelectionType type) {
        if (this.type != type) return false;
        return switch (type) {
            // Token serials use plain equals, so 00AB and ab do not match here, unlike in the
            // keystore variant.
            case SERIAL -> serial.equals(entry.getSerial());
            case LABEL -> label.equals(entry.getLabel());
        };
    }

    /**
     * Compares through a locator built from the unresolved values, with toFullPath false.
     */
    public boolean matches(CertificateSource source) {
        return createSource(false).matches(source);
    }

    public void reset() {
        setType(DEFAULT_TYPE);
        setIssuer(DEFAULT_ISSUER);
        setSubject(DEFAULT_SUBJECT);
        setSerial(DEFAULT_SERIAL);
        setLabel(DEFAULT_LABEL);
    }

    @Override
    public void writeToElement(Element parentElement) {
        Element selectorEl = new Element(elementName);
        // elementName picks the child element, the same name readFromElement looks up; each value
        // is written with its default alongside.
        writeEnum(selectorEl, TYPE_KEY, type, DEFAULT_TYPE);
        writeString(selectorEl, ISSUER_KEY, issuer, DEFAULT_ISSUER);
        writeString(selectorEl, SERIAL_KEY, serial, DEFAULT_SERIAL);
        writeString(selectorEl, SUBJECT_KEY, subject, DEFAULT_SUBJECT);
        writeString(selectorEl, LABEL_KEY, label, DEFAULT_LABEL);
        attachTo(selectorEl, parentElement);
    }

    @Override
    public void readFromElement(Element parentElement) {
        Element selectorEl = parentElement.getChild(elementName);
        if (selectorEl == null) {
            return;
        }
        // Fields are assigned directly, bypassing the setters, so loading records no changes; an
        // absent child element leaves all fields as they were.
        type = (SelectionType) readEnum(selectorEl, TYPE_KEY, type);
        issuer = readString(selectorEl, ISSUER_KEY, issuer);
        serial = readString(selectorEl, SERIAL_KEY, serial);
        subject = readString(selectorEl, SUBJECT_KEY, subject);
        label = readString(selectorEl, LABEL_KEY, label);
    }

    @Override
    public String toString() {
        return createSource(false).describe(CertificateSource.STORE);
    }

    /**
     * The key to pick on a PKCS#11 token: the label, or the hex serial number of its certificate.
     */
    public String getDescription(boolean toFullPath) {
        return type == SelectionType.LABEL ? getLabel(toFullPath) : getSerial(toFullPath);
    }

    /**
     * SERIAL yields a serial source built from issuer and serial, leaving out the subject; LABEL
     * yields a label source. Each getter receives toFullPath.
     */
    public CertificateLocator createSource(boolean toFullPath) {
        return switch (type) {
            case SERIAL ->
                    new CertificateLocator.SerialCertificateSource(getIssuer(toFullPath), getSerial(toFullPath));
            case LABEL ->
                    new CertificateLocator.LabelCertificateSource(getLabel(toFullPath));
        };
    }

    /**
     * Strips leading zeros from both strings, then compares them ignoring case: 00AB and ab become
     * AB and ab, which match.
     */
    public static boolean sameSerial(String o1, String o2) {
        return stripLeadingZeros(o1).equalsIgnoreCase(stripLeadingZeros(o2));
    }

    /**
     * Counts zeros from the start and cuts them off; a string with no leading zero comes back
     * whole.
     */
    private static String stripLeadingZeros(String s) {
        int count = 0;
        while (count < s.length() && s.charAt(count) == '0') {
            count++;
        }
        return s.substring(count);
    }

    @Override
    public CertificateSelector duplicate() {
        return copy();
    }
}
