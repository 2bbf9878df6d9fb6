/*
 * Gives the shared PKCS#11 signing settings their Windows element names and holds the Windows
 * certificate selector. All settings, the selector's included, are written as sibling children of
 * the caller's parent element and read back from it. The section therefore has no element of its
 * own.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementAs;
import com.welneria.xsdgen.api.XsdMergesIntoCaller;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class WindowsSigningConfig extends AbstractSigningConfig {

    @XsdDoc(value = "Path to the PKCS#11 library used for Windows signing. Used only when windowsKeySource=\"pkcs11\".")
    private static final String libraryElement = "windowsPkcs11Library";
    @XsdDoc(value = "PKCS#11 slot index for the Windows signing key. Used only when windowsKeySource=\"pkcs11\".")
    private static final String slotElement = "windowsPkcs11Slot";
    @XsdDoc(value = "Whether the Windows PKCS#11 certificate is read from the token (store) or from a file. Used only when windowsKeySource=\"pkcs11\".")
    private static final String certificateTypeElement = "windowsPkcs11CertificateType";
    @XsdDoc(value = "Path to the certificate file for Windows PKCS#11 signing. Used only when windowsKeySource=\"pkcs11\" and windowsPkcs11CertificateType=\"file\".")
    private static final String certificateFileElement = "windowsPkcs11CertificateFile";
    private static final String identifierElement = "windowsPkcs11Identifier";

    @XsdElementAs(identifierElement)
    private final CertificateSelector identifierConfig;

    public WindowsSigningConfig(ProjectFile projectFile) {
        // The "windows" prefix makes the superclass event names, for example windowsPkcs11Slot,
        // identical to the element names declared here.
        super("windows", projectFile);

        // Set only once super has returned; before that, getIdentifier returns null.
        identifierConfig = new CertificateSelector(identifierElement, projectFile);
    }

    @Override
    public CertificateSelector getIdentifier() {
        return identifierConfig;
    }

    @Override
    @XsdMergesIntoCaller
    public void writeToElement(Element parentElement) {
        // Each value is passed together with its default constant.
        writeText(parentElement, libraryElement, library, DEFAULT_EMPTY);
        writeInt(parentElement, slotElement, slot, DEFAULT_SLOT);
        writeEnum(parentElement, certificateTypeElement, certificateType, DEFAULT_STORE);
        writeString(parentElement, certificateFileElement, certificateFile, DEFAULT_EMPTY);
        identifierConfig.writeToElement(parentElement);
    }

    @Override
    public void readFromElement(Element parentElement) {
        // Each read passes the field's current value as the fallback.
        library = readText(parentElement, libraryElement, library);
        slot = readInt(parentElement, slotElement, slot);
        // The enum read comes back untyped and is cast to CertificateSource.
        certificateType = (CertificateSource) readEnum(parentElement, certificateTypeElement, certificateType);
        certificateFile = readString(parentElement, certificateFileElement, certificateFile);

        identifierConfig.readFromElement(parentElement);
    }
}
