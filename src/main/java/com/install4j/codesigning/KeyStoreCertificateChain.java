/*
 * Finds the private key and certificate chain to sign with in a JCA key store, picking the key
 * entry whose certificate's issuer common name and serial number match the configured certificate
 * source. Subclasses assign the protected provider and keyStore fields. loadCertificate fills the
 * inherited certificateChains with the single match and sets certificateInfo. listCertificates
 * instead reports every key entry of the keyStore field, so that field must be set before it is
 * called. commonName is the shared helper that reduces an X.500 name to its CN value.
 */
package com.install4j.codesigning;

import com.install4j.config.settings.CertificateSource;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.signing.CertificateLocator;
import com.install4j.signing.keystore.KeystoreCertificate;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.jetbrains.annotations.NotNull;

/**
 * A key from a JCA key store, selected by issuer common name and serial number.
 */
public abstract class KeyStoreCertificateChain extends CertificateChain {
    /**
     * Issuer common name and serial number that loadCertificate matches against; matches compares
     * this whole source with a requested locator via equals.
     */
    private final CertificateLocator.SerialCertificateSource certificateSource;
    /**
     * Both stay null until a subclass assigns them: getProvider returns provider as is, and
     * listCertificates reads keyStore.
     */
    protected Provider provider;
    protected KeyStore keyStore;
    /**
     * Null until loadCertificate finds a matching entry.
     */
    protected CertificateInfo certificateInfo;

    protected KeyStoreCertificateChain(@NotNull CertificateLocator.SerialCertificateSource certificateSource) {
        this.certificateSource = certificateSource;
    }

    protected boolean isCertificateUnspecified() {
        return certificateSource.isUnspecified();
    }

    /**
     * Takes the key entry whose certificate has the configured issuer and serial number.
     */
    protected void loadCertificate(KeyStore keyStore) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, Pkcs11Exception {
        // Aliases are tried in the store's enumeration order, and the first match wins, so later
        // aliases with the same issuer and serial are never looked at.
        for (String alias : Collections.list(keyStore.aliases())) {
            // Only key entries whose certificate is an X509Certificate qualify, and the issuer
            // check is exact, case-sensitive string equality of the CN. For example, the issuer
            // "CN=Example CA,O=Org" matches the configured issuer "Example CA" but not "example
            // ca".
            if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate certificate
                    && certificateSource.getIssuer().equals(commonName(certificate.getIssuerX500Principal().getName()))
                    && certificateSource.matchesSerial(certificate.getSerialNumber())) {
                List<X509Certificate> certificates = new ArrayList<>();
                for (Certificate chainCertificate : keyStore.getCertificateChain(alias)) {
                    // Every chain element must be an X509Certificate, otherwise this cast throws
                    // ClassCastException.
                    certificates.add((X509Certificate) chainCertificate);
                }
                // Clearing first leaves the found key as the only chain entry, even if an earlier
                // call had added one.
                certificateChains.clear();
                // The key is read with a null password.
                certificateChains.add(new CertificateChainEntry((PrivateKey) keyStore.getKey(alias, null), certificates));
                certificateInfo = new CertificateInfo(commonName(certificate.getSubjectX500Principal().getName()), certificateSource.getIssuer());
                return;
            }
        }
        // Reached when no alias matches, which includes an empty store.
        throw new Pkcs11Exception("No certificate with " + certificateSource.describe(CertificateSource.STORE) + " found");
    }

    /**
     * Returns the value of the first CN that getRdns lists, e.g. "CN=Signer,O=Org" gives "Signer".
     * A name that does not parse, or has no CN, comes back unchanged.
     */
    public static String commonName(String name) {
        try {
            for (Rdn rdn : new LdapName(name).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException ignored) {
        }
        return name;
    }

    /**
     * The certificates of the store's key entries, with their aliases as labels.
     */
    public List<KeystoreCertificate> listCertificates() throws Pkcs11Exception {
        // Unlike loadCertificate, no issuer or serial filter applies here. A KeyStoreException
        // while iterating is rethrown as Pkcs11Exception.
        List<KeystoreCertificate> result = new ArrayList<>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate certificate) {
                    result.add(KeystoreCertificate.of(certificate, alias));
                }
            }
        } catch (KeyStoreException e) {
            throw new Pkcs11Exception(e);
        }
        return result;
    }

    public boolean matches(@NotNull CertificateLocator required) {
        return certificateSource.equals(required);
    }

    /**
     * True in this class; subclasses can override it.
     */
    public boolean isPasswordRequired() {
        return true;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    /**
     * Common names for the chosen certificate. The issuer is the configured value, which equals
     * the certificate's issuer CN because loadCertificate required that.
     */
    public static class CertificateInfo {
        private final String subjectName;
        private final String issuerName;

        CertificateInfo(String subjectName, String issuerName) {
            this.subjectName = subjectName;
            this.issuerName = issuerName;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public String getIssuerName() {
            return issuerName;
        }
    }
}
