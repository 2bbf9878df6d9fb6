// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

public class CKK {
    public static final long RSA = 0;
    public static final long EC = 3;
}
