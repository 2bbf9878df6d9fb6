// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

public class CK_SLOT_INFO {
    public byte[] slotDescription;
    public byte[] manufacturerID;
    public long flags;

    public boolean isFlagSet(long flag) {
        return (flags & flag) != 0;
    }
}
