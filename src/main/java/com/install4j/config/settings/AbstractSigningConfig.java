/*
 * Holds the PKCS#11 signing settings shared by platform-specific signing sections: library path,
 * slot, certificate source and certificate file. It also has a certificate selector, which each
 * subclass supplies through getIdentifier and serializes itself. Every setter fires a property
 * change whose name is the constructor's prefix followed by a fixed suffix, then stores the value.
 * Listener registration, removal and disposal apply to this section and are then forwarded to the
 * selector, so getIdentifier must already return a non-null object when they are called.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

@XsdComplexType
public abstract class AbstractSigningConfig extends ConfigSection {

    protected static final String DEFAULT_EMPTY = "";
    protected static final CertificateSource DEFAULT_STORE = CertificateSource.STORE;
    protected static final String DEFAULT_EMPTY_FILE = "";
    protected static final int DEFAULT_SLOT = 0;

    protected String library = DEFAULT_EMPTY;
    protected int slot = DEFAULT_SLOT;
    protected CertificateSource certificateType = DEFAULT_STORE;
    protected String certificateFile = DEFAULT_EMPTY_FILE;

    /**
     * Begins every property-change name; a prefix of "mac" turns the slot event into
     * "macPkcs11Slot".
     */
    private final String prefix;

    protected AbstractSigningConfig(String prefix, ProjectFile projectFile) {
        super(projectFile);
        this.prefix = prefix;
    }

    /**
     * Returns the stored path passed through expandPath with the caller's eval flag, while the raw
     * value stays unchanged in the field.
     */
    public String getLibrary(boolean eval) {
        return expandPath(library, eval);
    }

    public void setLibrary(String library) {
        // The event fires before the assignment so that this.library still holds the old value for
        // listeners.
        firePropertyChange(prefix + "Pkcs11Library", this.library, library);
        this.library = library;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        firePropertyChange(prefix + "Pkcs11Slot", this.slot, slot);
        this.slot = slot;
    }

    public abstract CertificateSelector getIdentifier();

    public CertificateSource getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(CertificateSource certificateType) {
        firePropertyChange(prefix + "Pkcs11CertificateType", this.certificateType, certificateType);
        this.certificateType = certificateType;
    }

    public String getCertificateFile(boolean eval) {
        return expandPath(certificateFile, eval);
    }

    public void setCertificateFile(String certificateFile) {
        firePropertyChange(prefix + "Pkcs11CertificateFile", this.certificateFile, certificateFile);
        this.certificateFile = certificateFile;
    }

    @Override
    public abstract void writeToElement(Element parentElement);

    @Override
    public abstract void readFromElement(Element parentElement);

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        // Listeners also go to the selector, so edits to its own fields reach the same listeners
        // as edits made here.
        super.addChangeListener(listener);
        getIdentifier().addChangeListener(listener);
    }

    @Override
    public void addChangeListener(String key, PropertyChangeListener listener) {
        super.addChangeListener(key, listener);
        getIdentifier().addChangeListener(key, listener);
    }

    @Override
    public void removeChangeListener(String key, PropertyChangeListener listener) {
        super.removeChangeListener(key, listener);
        getIdentifier().removeChangeListener(key, listener);
    }

    @Override
    public void removeChangeListener(PropertyChangeListener listener) {
        super.removeChangeListener(listener);
        getIdentifier().removeChangeListener(listener);
    }

    @Override
    public void dispose() {
        super.dispose();
        getIdentifier().dispose();
    }
}
