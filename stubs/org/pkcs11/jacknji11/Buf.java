// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

import java.nio.charset.StandardCharsets;

public class Buf {
    /**
     * A PIN or label as bytes; null stays null.
     */
    public static byte[] c2b(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }
}
