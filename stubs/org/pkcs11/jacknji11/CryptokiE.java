// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls. Like the real CryptokiE it reports errors
// as CKRException; the work is done by the software token in Cryptoki.
package org.pkcs11.jacknji11;

/**
 * GetSlotList always answers slot 0 whatever tokenPresent is, and OpenSession ignores flags,
 * application and notify, unlike jacknji11, which passes them to the PKCS#11 library.
 */
public class CryptokiE {
    private final Cryptoki cryptoki;

    public CryptokiE(Cryptoki cryptoki) {
        this.cryptoki = cryptoki;
    }

    public long[] GetSlotList(boolean tokenPresent) {
        return new long[]{0};
    }

    public CK_SLOT_INFO GetSlotInfo(long slotId) {
        return cryptoki.getSlotInfo(slotId);
    }

    public long OpenSession(long slotId, long flags, Object application, Object notify) {
        return cryptoki.openSession(slotId);
    }

    public void CloseSession(long session) {
        cryptoki.closeSession(session);
    }

    public void Logout(long session) {
        cryptoki.logout();
    }

    public long[] FindObjects(long session, CKA... template) {
        return cryptoki.findObjects(session, template);
    }

    public CKA GetAttributeValue(long session, long object, long type) {
        return cryptoki.getAttributeValue(session, object, type);
    }

    public byte[] Sign(long session, CKM mechanism, long key, byte[] data) {
        return cryptoki.sign(session, mechanism, key, data);
    }
}
