// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

public class CKRException extends RuntimeException {
    private final long ckr;

    public CKRException(long ckr) {
        super("PKCS#11 error 0x" + Long.toHexString(ckr));
        this.ckr = ckr;
    }

    public long getCKR() {
        return ckr;
    }
}
