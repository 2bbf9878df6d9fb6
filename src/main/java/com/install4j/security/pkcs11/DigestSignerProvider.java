/*
 * Registers one Signature service for every digest type with both RSA and EC. Each service creates
 * a KeySignature bound to that digest. A caller initializes it with a SigningKey and feeds data
 * through update, then engineSign hands the buffered bytes to the key's Signer callback.
 * Verification and parameters are refused, so an instance can only produce signatures.
 */
package com.install4j.security.pkcs11;

import com.install4j.api.context.UserCanceledException;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * A JCA provider whose signatures are made by a callback, e.g. an external command or a token.
 * EC data is hashed here, RSA data is passed on with the request to hash it.
 */
public class DigestSignerProvider extends Provider {

    public DigestSignerProvider(SigningKey signingKey, String name, String info) {
        super(name, "1.0", info);
        for (DigestType digestType : DigestType.values()) {
            for (String keyType : new String[]{"RSA", "EC"}) {
                // The service name pairs a digest with a key family, but the instance created
                // below remembers only the digest. Which family applies is decided later, from the
                // key given to initSign.
                String algorithm = digestType.getAlgorithmName() + ("EC".equals(keyType) ? "withECDSA" : "withRSA");
                putService(new Service(this, "Signature", algorithm, KeySignature.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object constructorParameter) {
                        // The digest for this service is captured from the loop, which reflective
                        // construction by class name could not supply; the constructor parameter
                        // is ignored.
                        return new KeySignature(digestType);
                    }
                });
            }
        }
    }

    /**
     * engineSign always passes true for digest. EC data arrives already hashed and RSA data
     * arrives as given. Any checked exception thrown here is wrapped into a SignatureException.
     */
    public interface Signer {
        byte[] sign(DigestType digestType, byte[] data, boolean digest) throws Pkcs11LoginException, Pkcs11Exception, UserCanceledException, IOException;
    }

    /**
     * A private key that only this provider can use.
     */
    public static class SigningKey implements PrivateKey {
        /**
         * engineSign compares this with "EC" to decide whether data is hashed before the callback;
         * any other value is treated like RSA.
         */
        private final String keyType;
        private final Signer signer;

        public SigningKey(String keyType, Signer signer) {
            this.keyType = keyType;
            this.signer = signer;
        }

        @Override
        public String getAlgorithm() {
            return keyType;
        }

        @Override
        public String getFormat() {
            // The key material stays with the signer, so there is no encoded form and both
            // getFormat and getEncoded return null.
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    private static class KeySignature extends SignatureSpi {
        private final DigestType digestType;
        /**
         * Collects every byte given through update since the last init or sign; the whole message
         * is held in memory until engineSign.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Null until engineInitSign succeeds, and engineSign needs it set.
         */
        private SigningKey key;

        KeySignature(DigestType digestType) {
            this.digestType = digestType;
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("signing only");
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            // Only keys built for this provider are accepted, because signing goes through their
            // callback.
            if (!(privateKey instanceof SigningKey signingKey)) {
                throw new InvalidKeyException("unsupported key " + privateKey);
            }
            key = signingKey;
            // Discards data from an earlier, unfinished signing so that a new init starts empty.
            data.reset();
        }

        @Override
        protected void engineUpdate(byte b) {
            data.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            byte[] bytes = data.toByteArray();
            // The buffer is reset before calling out, so the object is ready for another message
            // even when the callback fails.
            data.reset();
            try {
                // Example: for an EC key the callback receives digestType.digest of the buffered
                // bytes; for an RSA key it receives the bytes unchanged.
                return key.signer.sign(digestType, "EC".equals(key.keyType) ? digestType.digest(bytes) : bytes, true);
            } catch (Exception e) {
                // Every failure, including login errors and cancellation, surfaces as a
                // SignatureException with the original as its cause.
                throw new SignatureException(e.getMessage(), e);
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("signing only");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) throws InvalidParameterException {
            throw new InvalidParameterException(param);
        }
    }
}
