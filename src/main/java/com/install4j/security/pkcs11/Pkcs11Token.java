/*
 * Manages one PKCS#11 token slot through jacknji11, from PIN login to signing. loadSlot must run
 * first: it maps the slot index to a slot id, reads the slot info and detects the token type, and
 * getSlotId throws until it has run. login and relogin log in with the PIN either on a temporary
 * session or on the open signing session, then read the key info. openSigningSession opens the
 * long-lived session that sign needs, and SigningSession.close returns control to the token, which
 * closes or keeps the session depending on the static reuse option. The PIN, login state and
 * signing session are shared instance state, and they are accessed under the instance lock.
 */
package com.install4j.security.pkcs11;

import com.install4j.security.CertificateChain.Session;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import com.install4j.launcher.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.jetbrains.annotations.NotNull;
import org.pkcs11.jacknji11.Buf;
import org.pkcs11.jacknji11.CKM;
import org.pkcs11.jacknji11.CKR;
import org.pkcs11.jacknji11.CKRException;
import org.pkcs11.jacknji11.CKU;
import org.pkcs11.jacknji11.CK_SLOT_INFO;
import org.pkcs11.jacknji11.Cryptoki;
import org.pkcs11.jacknji11.CryptokiE;

public class Pkcs11Token {

    private final static long SERIAL_SESSION_FLAG = 0x4L;

    private final static long PROTECTED_AUTH_PATH_FLAG = 0x100;


    /**
     * Static, so these options apply to every token. They are set through setSessionOptions.
     */
    private volatile static boolean sessionReuseAllowed;
    private volatile static boolean singleLoginEnabled;

    private final CryptokiE cryptoki;
    private final Cryptoki cryptokiSession;
    private final String tokenName;
    private final int slotIndex;

    /**
     * Stored only after a successful login. While it is null, relogin does nothing and
     * recoverFromError rethrows.
     */
    private String pin;

    private KeyReader.KeyInfo keyInfo;
    /**
     * At most one signing session is open per token at a time.
     */
    private SigningSession signingSession;

    /**
     * Stays null until loadSlot resolves the slot index.
     */
    private Long slotId;
    @NotNull
    private CK_SLOT_INFO slotInfo;
    @NotNull
    private TokenType tokenType = TokenType.UNKNOWN;
    private boolean loggedIn;

    static {
        // Runs once when the class is loaded, before any token can be created.
        Pkcs11Slots.Initializer.init();
    }

    public Pkcs11Token(CryptokiE cryptoki, Cryptoki cryptokiSession, String tokenName, int slotIndex) {
        this.cryptoki = cryptoki;
        this.cryptokiSession = cryptokiSession;
        this.tokenName = tokenName;
        this.slotIndex = slotIndex;
        // Placeholder slot info until loadSlot runs. Its flags carry the same bit as
        // SERIAL_SESSION_FLAG, so the p11CheckLoginRequired shortcut in loginSession does not skip
        // the login.
        this.slotInfo = new CK_SLOT_INFO();
        this.slotInfo.slotDescription = "unknown".getBytes();
        this.slotInfo.manufacturerID = "unknown".getBytes();
        this.slotInfo.flags = 0x4;
    }

    public static void setSessionOptions(boolean reuseAllowed, boolean singleLogin) {
        sessionReuseAllowed = reuseAllowed;
        singleLoginEnabled = singleLogin;
    }

    public synchronized boolean isPinUnset() {
        return pin == null;
    }

    public synchronized KeyReader.KeyInfo login(String pin) throws Pkcs11LoginException, Pkcs11Exception {
        // Cleared so that the single-login shortcut in loginSession cannot skip this explicit
        // login.
        loggedIn = false;
        withLogin(pin, session -> {
            // Runs only after loginSession succeeded, so a wrong PIN is never stored.
            this.pin = pin;
            fetchKeyInfo(session);
        });
        return keyInfo;
    }

    public synchronized KeyReader.KeyInfo relogin() throws Pkcs11LoginException, Pkcs11Exception {
        // Without a stored PIN, the current key info (possibly null) is returned without
        // contacting the token.
        if (pin != null) {
            withLogin(pin, this::fetchKeyInfo);
        }
        return keyInfo;
    }

    /**
     * Only USER_NOT_LOGGED_IN with a known PIN triggers a forced re-login. When that succeeds the
     * method returns normally and the caller retries its operation once; any other case, or a
     * failed login, rethrows the original exception.
     */
    private void recoverFromError(CKRException e, long session) throws CKRException {
        if (e.getCKR() == CKR.USER_NOT_LOGGED_IN && pin != null) {
            loggedIn = false;
            try {
                loginSession(session, signingSession, pin, true);
                return;
            } catch (Pkcs11LoginException e2) {
                // throw the original exception
            }
        }
        throw e;
    }

    private void fetchKeyInfo(long session) throws CertificateException {
        KeyReader keyReader = new KeyReader(cryptoki, session);
        KeyReader.KeyInfo keyInfo;
        try {
            // The read is retried exactly once after recovery; a second failure propagates to the
            // caller.
            keyInfo = keyReader.readKeys(signingSession);
        } catch (CKRException e) {
            recoverFromError(e, session);
            keyInfo = keyReader.readKeys(signingSession);
        }
        // The token type may remove entries, for example the attestation key on a Yubico device.
        this.keyInfo = tokenType.filterKeyInfo(keyInfo);
    }

    public synchronized boolean hasSigningSession() {
        return signingSession != null;
    }

    public synchronized SigningSession openSigningSession() throws Pkcs11LoginException, Pkcs11Exception, CertificateException {
        // An open session is handed out again only when reuse is enabled.
        if (signingSession != null) {
            if (sessionReuseAllowed)
                return signingSession;
            throw new IllegalStateException("there is an unclosed signing session");
        }

        try {
            long session = cryptoki.OpenSession(getSlotId(), SERIAL_SESSION_FLAG, null, null);
            signingSession = new SigningSession(session, this);
            return signingSession;
        } catch (CKRException e) {
            // throwTokenError always throws, so the return below is not reached.
            throwTokenError(e);
        }
        return null; // never
    }

    private synchronized long getSlotId() throws Pkcs11Exception {
        if (slotId == null)
            throw new Pkcs11Exception("did not find token at slot index " + slotIndex);
        return slotId;
    }

    public synchronized Pkcs11Token loadSlot() throws Pkcs11Exception {
        long[] slots = Pkcs11Slots.listSlotIds(cryptoki);
        // Throws when the index is negative or at least the number of listed slots.
        if (slotIndex < 0 || slotIndex >= slots.length)
            throw new Pkcs11Exception("did not find slot index " + slotIndex + " for " + tokenName);
        slotId = slots[slotIndex];
        slotInfo = Pkcs11Slots.getSlotInfo(cryptoki, slotId);
        tokenType = TokenType.detect(slotInfo);
        return this;
    }

    /**
     * With an open signing session, it logs in on that session and leaves it open. Otherwise it
     * opens a temporary session, which the finally block closes even when the login or the block
     * fails. CKR and certificate errors become Pkcs11Exception, while Pkcs11LoginException passes
     * through unchanged.
     */
    private synchronized void withLogin(String pin, SessionConsumer block) throws Pkcs11LoginException, Pkcs11Exception {
        try {
            if (signingSession != null) {
                loginSession(signingSession.session, signingSession, pin, false);
                block.consume(signingSession.session);
            } else {
                long session = cryptoki.OpenSession(getSlotId(), SERIAL_SESSION_FLAG, null, null);
                try {
                    loginSession(session, null, pin, false);
                    block.consume(session);
                } finally {
                    cryptoki.CloseSession(session);
                }
            }
        } catch (CKRException e) {
            throwTokenError(e);
        } catch (CertificateException e) {
            throw new Pkcs11Exception(e);
        }
    }

    private static void throwTokenError(CKRException e) throws Pkcs11Exception {
        if (e.getCKR() == CKR.TOKEN_NOT_PRESENT) {
            throw new Pkcs11Exception("Token not present. The slot index might be wrong.");
        } else {
            throw new Pkcs11Exception(e);
        }
    }

    private synchronized void loginSession(long session, SigningSession signingSession, String pin, boolean force) throws Pkcs11LoginException {
        // Skip checks run in this order. The install4j.p11SingleLogin property with an earlier
        // success skips the login even when it is forced. Cached key info on the signing session
        // skips it when single login is on. The p11CheckLoginRequired property skips it when the
        // slot flag is unset. The last two apply only when the login is not forced.
        if (Boolean.getBoolean("install4j.p11SingleLogin") && loggedIn) {
            return;
        }

        if (!force && singleLoginEnabled && signingSession != null && signingSession.cachedKeyInfo != null) {
            return;
        }

        if (!force && Boolean.getBoolean("install4j.p11CheckLoginRequired") && !slotInfo.isFlagSet(SERIAL_SESSION_FLAG)) {
            return;
        }

        // With a protected authentication path the PIN is replaced by null before the login call.
        if (slotInfo.isFlagSet(PROTECTED_AUTH_PATH_FLAG)) {
            pin = null;
        }

        try {
            loginWithPin(session, pin);
            loggedIn = true;
        } catch (CKRException e) {
            // refine the exception type for PIN and argument errors
            if (e.getCKR() != CKR.PIN_INCORRECT && e.getCKR() != CKR.ARGUMENTS_BAD && e.getCKR() != CKR.PIN_LEN_RANGE) {
                throw e;
            } else {
                throw new Pkcs11LoginException(e.getMessage());
            }
        }
    }

    private void loginWithPin(long session, String pin) {
        long ckr = cryptokiSession.Login(session, CKU.USER, Buf.c2b(pin));
        // An already-logged-in result leads to a logout, whose errors are only printed, and then a
        // second login. If the second attempt reports already logged in again, that is accepted as
        // success.
        if (ckr == CKR.USER_ALREADY_LOGGED_IN) {
            try {
                cryptoki.Logout(session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ckr = cryptokiSession.Login(session, CKU.USER, Buf.c2b(pin));
        }
        if (ckr != CKR.OK && ckr != CKR.USER_ALREADY_LOGGED_IN) {
            throw new CKRException(ckr);
        }
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public String getTokenName() {
        return tokenName;
    }

    /**
     * Returns null when no certificate is given or setup fails, in which case sign skips
     * verification. The NONE algorithms verify the data exactly as it was passed to C_Sign.
     */
    private Signature createVerifier(boolean ECC, X509Certificate certificate, Logger logger) {
        if (certificate == null)
            return null;

        try {
            final Signature signature = Signature.getInstance(ECC ? "NONEWithECDSA" : "NONEWithRSA");
            signature.initVerify(certificate);
            return signature;
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            if (logger != null) {
                logger.warning("Failed to initialize signature for verification: " + e, "pkcs11SignatureVerificationFailed");
            } else {
                e.printStackTrace();
            }
            return null;
        }
    }

    public synchronized byte[] sign(KeyReader.KeyEntry keyEntry, DigestType dt, byte[] data, boolean pkcsSkipDigest, X509Certificate cert, Logger logger) throws IOException, Pkcs11LoginException, Pkcs11Exception {
        SigningSession session = keyEntry.getSession();
        // The key entry must belong to the token's current signing session.
        if (session == null || session != signingSession)
            throw new IllegalArgumentException("key with signing session must be used");

        final boolean ECC = keyEntry.getAlgorithm() == KeyReader.Algorithm.EC;
        final CKM mechanism;
        // RSA uses the RSA_PKCS mechanism and hashes the data here unless pkcsSkipDigest is set.
        // ECDSA passes the data on unchanged.
        if (!ECC) {
            mechanism = new CKM(CKM.RSA_PKCS);
            if (!pkcsSkipDigest) {
                data = dt.digest(data);
            }
        } else  // ECC always skips digest
            mechanism = new CKM(CKM.ECDSA);

        SigningSession s = session;
        try {
            // Login failures are ignored here and printed only with install4j.debugPkcs11Login. If
            // the token is still not logged in, Sign fails with USER_NOT_LOGGED_IN and
            // recoverFromError forces a login before the single retry.
            loginSession(s.session, s, pin, false);
        } catch (Exception ex) {
            if (Boolean.getBoolean("install4j.debugPkcs11Login")) {
                ex.printStackTrace();
            }
        }
        byte[] signature;
        try {
            signature = cryptoki.Sign(s.session, mechanism, keyEntry.getHandle(), data);
        } catch (CKRException e) {
            recoverFromError(e, s.session);
            signature = cryptoki.Sign(s.session, mechanism, keyEntry.getHandle(), data);
        }

        if (ECC) {
            // The token returns r and s concatenated; DER encoding makes the result match what the
            // verifier and CMS expect.
            signature = encodeEcdsaSignature(signature);
        }

        final Signature verifier = createVerifier(ECC, cert, logger);
        if (verifier != null)
            verifySignature(verifier, data, signature, cert, logger);

        return signature;
    }

    /**
     * A signature that does not match the certificate's key and a malformed signature raise
     * Pkcs11Exception with different messages.
     */
    private void verifySignature(Signature verifier, byte[] data, byte[] signature, X509Certificate certificate, Logger logger) throws Pkcs11Exception {
        try {
            verifier.update(data);
            if (!verifier.verify(signature)) {
                throw new Pkcs11Exception("The PKCS#11 signature could not be verified against the certificate " + certificate);
            }
            if (logger != null) {
                logger.verbose("Signature verified against certificate.");
            }
        } catch (SignatureException e) {
            throw new Pkcs11Exception("The C_Sign function did not provide a valid signature.", e);
        }
    }

    private synchronized void onSigningSessionClosed(SigningSession closedSession) {
        // Closing a session other than the current one throws; SigningSession.close catches and
        // prints this.
        if (signingSession != null && signingSession != closedSession)
            throw new IllegalStateException("there is a different signing session");

        // With reuse allowed the session stays open for later openSigningSession calls, and only
        // close2 ends it.
        if (!sessionReuseAllowed)
            closeSigningSession();
    }

    private synchronized void closeSigningSession() {
        SigningSession closedSession = signingSession;
        if (closedSession != null) {
            // The field is cleared before CloseSession, so it is null even if closing the session
            // throws.
            signingSession = null;
            cryptoki.CloseSession(closedSession.session);
        }
    }

    // converts a raw r||s ECDSA signature into its DER encoded form
    private static byte[] encodeEcdsaSignature(final byte[] pkcsSignature) throws IOException {
        // Splits the raw signature into equal halves, for example 64 bytes into a 32-byte r and a
        // 32-byte s. The signum of 1 keeps values with the high bit set positive.
        final int mid = pkcsSignature.length >> 1;

        final BigInteger r = new BigInteger(1, Arrays.copyOfRange(pkcsSignature, 0, mid));
        final BigInteger s = new BigInteger(1, Arrays.copyOfRange(pkcsSignature, mid, pkcsSignature.length));

        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded("DER");
    }

    public synchronized void close2() {
        // Ends the signing session regardless of the reuse option.
        closeSigningSession();
    }

    public interface SessionConsumer {
        /**
         * Receives the handle of a logged-in session; withLogin calls it.
         */
        void consume(long session) throws CertificateException, CKRException;
    }

    /**
     * Pairs a session handle with its owning token. loginSession reads cachedKeyInfo: when it is
     * non-null and single login is enabled, non-forced logins on this session are skipped.
     */
    public static final class SigningSession implements Session {

        private final long session;
        private final Pkcs11Token token;

        volatile KeyReader.KeyInfo cachedKeyInfo;

        private SigningSession(long session, Pkcs11Token token) {
            this.session = session;
            this.token = token;
        }

        @Override
        public void close() {
            // Errors are printed rather than thrown, so close itself does not throw.
            try {
                token.onSigningSessionClosed(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (o == null || o.getClass() != this.getClass()) return false;
            SigningSession that = (SigningSession) o;
            // Equality compares the handle value and the owning token.
            return session == that.session && Objects.equals(token, that.token);
        }

        @Override
        public int hashCode() {
            return Objects.hash(session, token);
        }

        @Override
        public String toString() {
            return "SigningSession[" +
                    "session=" + session + ", " +
                    "token=" + token + ']';
        }

    }

    /**
     * The token type is chosen from the slot's manufacturer ID. YUBIKEY drops key entries labelled
     * as the PIV attestation key and keeps the certificate; UNKNOWN returns the key info as given.
     */
    private enum TokenType {
        UNKNOWN,
        YUBIKEY {
            @Override
            public KeyReader.KeyInfo filterKeyInfo(KeyReader.KeyInfo keyInfo) {
                return new KeyReader.KeyInfo(keyInfo.getEntries().stream().filter(e -> !"Private key for PIV Attestation".equals(e.getLabel())).toList(), keyInfo.getCertificate());
            }
        };

        public KeyReader.KeyInfo filterKeyInfo(KeyReader.KeyInfo keyInfo) {
            return keyInfo;
        }

        public static TokenType detect(CK_SLOT_INFO slotInfo) {
            try {
                if (slotInfo != null && slotInfo.manufacturerID != null) {
                    // The match is case-insensitive; a null slot info, a missing ID or any
                    // exception gives UNKNOWN.
                    String lowerCase = new String(slotInfo.manufacturerID).toLowerCase();
                    if (lowerCase.contains("yubico")) {
                        return YUBIKEY;
                    }
                }
            } catch (Exception ex) {
                // ignore
            }
            return UNKNOWN;
        }

    }

}
