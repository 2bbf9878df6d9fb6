/*
 * Supplies the macOS element names for the shared PKCS#11 signing settings and owns the macOS
 * certificate selector. Reading and writing put each setting into its own child element directly
 * under the caller's parent. The selector writes into that same parent, so the section has no
 * wrapping element.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementAs;
import com.welneria.xsdgen.api.XsdMergesIntoCaller;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class MacSigningConfig extends AbstractSigningConfig {

    @XsdDoc(value = "Path to the PKCS#11 library used for macOS signing. Used only when macKeySource=\"pkcs11\".")
    private static final String libraryElement = "macPkcs11Library";
    @XsdDoc(value = "PKCS#11 slot index for the macOS signing key. Used only when macKeySource=\"pkcs11\".")
    private static final String slotElement = "macPkcs11Slot";
    @XsdDoc(value = "Whether the macOS PKCS#11 certificate is read from the token (store) or from a file. Used only when macKeySource=\"pkcs11\".")
    private static final String certificateTypeElement = "macPkcs11CertificateType";
    @XsdDoc(value = "Path to the certificate file for macOS PKCS#11 signing. Used only when macKeySource=\"pkcs11\" and macPkcs11CertificateType=\"file\".")
    private static final String certificateFileElement = "macPkcs11CertificateFile";
    private static final String identifierElement = "macPkcs11Identifier";

    @XsdElementAs(identifierElement)
    private final CertificateSelector identifierConfig;

    public MacSigningConfig(ProjectFile projectFile) {
        // With the "mac" prefix, the property-change names built by the superclass, such as
        // macPkcs11Library, equal the element names above.
        super("mac", projectFile);

        // Assigned after super returns, so getIdentifier yields null during superclass
        // construction.
        identifierConfig = new CertificateSelector(identifierElement, projectFile);
    }

    @Override
    public CertificateSelector getIdentifier() {
        return identifierConfig;
    }

    @Override
    @XsdMergesIntoCaller
    public void writeToElement(Element parentElement) {
        // Each write receives the matching default as its last argument.
        writeText(parentElement, libraryElement, library, DEFAULT_EMPTY);
        writeInt(parentElement, slotElement, slot, DEFAULT_SLOT);
        writeEnum(parentElement, certificateTypeElement, certificateType, DEFAULT_STORE);
        writeString(parentElement, certificateFileElement, certificateFile, DEFAULT_EMPTY);
        identifierConfig.writeToElement(parentElement);
    }

    @Override
    public void readFromElement(Element parentElement) {
        // Each read gets the field's current value as its fallback.
        library = readText(parentElement, libraryElement, library);
        slot = readInt(parentElement, slotElement, slot);
        // The result of readEnum is cast back to CertificateSource.
        certificateType = (CertificateSource) readEnum(parentElement, certificateTypeElement, certificateType);
        certificateFile = readString(parentElement, certificateFileElement, certificateFile);

        identifierConfig.readFromElement(parentElement);
    }
}
