// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

public class CKM {
    public static final long RSA_PKCS = 0x1;
    public static final long ECDSA = 0x1041;

    public final long mechanism;

    public CKM(long mechanism) {
        this.mechanism = mechanism;
    }
}
