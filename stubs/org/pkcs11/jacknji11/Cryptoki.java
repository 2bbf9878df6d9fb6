// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls. Instead of a native PKCS#11 library this
// is a software token with one slot: the "library" path names a PKCS#12 file, the PIN is its
// password. After login every key entry shows as a private key object (handle 2i+1) and a
// certificate object (handle 2i+2), both with the alias as label and id.
package org.pkcs11.jacknji11;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cryptoki {
    private static final long TOKEN_PRESENT_FLAG = 0x1;

    private final String library;
    private final Set<Long> sessions = new HashSet<>();
    private long nextSession = 1;
    private KeyStore keyStore;
    private char[] pin;
    private final List<String> aliases = new ArrayList<>();

    public Cryptoki(String library) {
        this.library = library;
    }

    /**
     * Returns the result code instead of throwing, like the native call.
     */
    public synchronized long Login(long session, long userType, byte[] pin) {
        // userType is never read, so any user type gets the same login, unlike PKCS#11, which
        // tells the security officer from the normal user.
        if (!sessions.contains(session)) {
            return CKR.SESSION_HANDLE_INVALID;
        }
        if (keyStore != null) {
            return CKR.USER_ALREADY_LOGGED_IN;
        }
        if (pin == null || pin.length == 0) {
            return CKR.PIN_LEN_RANGE;
        }
        try (InputStream in = new FileInputStream(library)) {
            char[] password = new String(pin, StandardCharsets.UTF_8).toCharArray();
            KeyStore loaded = KeyStore.getInstance("PKCS12");
            loaded.load(in, password);
            aliases.clear();
            for (String alias : Collections.list(loaded.aliases())) {
                if (loaded.isKeyEntry(alias)) {
                    aliases.add(alias);
                }
            }
            keyStore = loaded;
            this.pin = password;
            return CKR.OK;
        } catch (Exception e) {
            // Any failure to load the file, a missing file included, answers PIN_INCORRECT, which
            // PKCS#11 keeps for a wrong PIN.
            return CKR.PIN_INCORRECT;
        }
    }

    synchronized void logout() {
        keyStore = null;
        pin = null;
    }

    synchronized long openSession(long slotId) {
        if (slotId != 0) {
            throw new CKRException(CKR.SLOT_ID_INVALID);
        }
        sessions.add(nextSession);
        return nextSession++;
    }

    synchronized void closeSession(long session) {
        // Closing the last session keeps the login here, while PKCS#11 returns the token to its
        // public state.
        if (!sessions.remove(session)) {
            throw new CKRException(CKR.SESSION_HANDLE_INVALID);
        }
    }

    CK_SLOT_INFO getSlotInfo(long slotId) {
        if (slotId != 0) {
            throw new CKRException(CKR.SLOT_ID_INVALID);
        }
        CK_SLOT_INFO slotInfo = new CK_SLOT_INFO();
        slotInfo.slotDescription = Buf.c2b("Software token " + library);
        slotInfo.manufacturerID = Buf.c2b("PKCS#11 stand-in");
        slotInfo.flags = TOKEN_PRESENT_FLAG;
        return slotInfo;
    }

    synchronized long[] findObjects(long session, CKA... template) {
        // Without a login this throws USER_NOT_LOGGED_IN, where PKCS#11 still finds public objects
        // such as certificates.
        checkLoggedIn(session);
        List<Long> handles = new ArrayList<>();
        for (long handle = 1; handle <= aliases.size() * 2L; handle++) {
            boolean matches = true;
            for (CKA attribute : template) {
                matches &= Arrays.equals(getAttributeValue(session, handle, attribute.type).getValue(), attribute.getValue());
            }
            if (matches) {
                handles.add(handle);
            }
        }
        return handles.stream().mapToLong(Long::longValue).toArray();
    }

    synchronized CKA getAttributeValue(long session, long handle, long type) {
        checkLoggedIn(session);
        String alias = alias(handle);
        boolean key = handle % 2 == 1;
        try {
            if (type == CKA.CLASS) {
                return new CKA(type, key ? CKO.PRIVATE_KEY : CKO.CERTIFICATE);
            } else if (type == CKA.LABEL || type == CKA.ID) {
                return new CKA(type, alias);
            } else if (type == CKA.KEY_TYPE && key) {
                return new CKA(type, keyStore.getKey(alias, pin) instanceof ECPrivateKey ? CKK.EC : CKK.RSA);
            } else if (type == CKA.VALUE && !key) {
                return new CKA(type, keyStore.getCertificate(alias).getEncoded());
            }
        } catch (Exception e) {
            throw new CKRException(CKR.FUNCTION_FAILED);
        }
        // An attribute the object lacks comes back with a null value, where C_GetAttributeValue
        // answers ATTRIBUTE_TYPE_INVALID or ATTRIBUTE_SENSITIVE.
        return new CKA(type, null);
    }

    /**
     * RSA_PKCS pads and signs the data as given; ECDSA signs the data as a hash and answers r||s.
     */
    synchronized byte[] sign(long session, CKM mechanism, long handle, byte[] data) {
        checkLoggedIn(session);
        if (handle % 2 != 1) {
            throw new CKRException(CKR.KEY_HANDLE_INVALID);
        }
        try {
            PrivateKey key = (PrivateKey) keyStore.getKey(alias(handle), pin);
            Signature signature;
            if (mechanism.mechanism == CKM.RSA_PKCS) {
                signature = Signature.getInstance("NONEwithRSA");
            } else if (mechanism.mechanism == CKM.ECDSA) {
                signature = Signature.getInstance("NONEwithECDSAinP1363Format");
            } else {
                throw new CKRException(CKR.MECHANISM_INVALID);
            }
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (CKRException e) {
            throw e;
        } catch (Exception e) {
            throw new CKRException(CKR.FUNCTION_FAILED);
        }
    }

    private void checkLoggedIn(long session) {
        if (!sessions.contains(session)) {
            throw new CKRException(CKR.SESSION_HANDLE_INVALID);
        }
        if (keyStore == null) {
            throw new CKRException(CKR.USER_NOT_LOGGED_IN);
        }
    }

    private String alias(long handle) {
        if (handle < 1 || handle > aliases.size() * 2L) {
            throw new CKRException(CKR.KEY_HANDLE_INVALID);
        }
        return aliases.get((int) ((handle - 1) / 2));
    }
}
