// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

public class CKU {
    public static final long USER = 1;
}
