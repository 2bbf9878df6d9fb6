// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

public class CKR {
    public static final long OK = 0x0;
    public static final long ARGUMENTS_BAD = 0x7;
    public static final long KEY_HANDLE_INVALID = 0x60;
    public static final long MECHANISM_INVALID = 0x70;
    public static final long PIN_INCORRECT = 0xa0;
    public static final long PIN_LEN_RANGE = 0xa2;
    public static final long SESSION_HANDLE_INVALID = 0xb3;
    public static final long SLOT_ID_INVALID = 0x3;
    public static final long TOKEN_NOT_PRESENT = 0xe0;
    public static final long USER_ALREADY_LOGGED_IN = 0x100;
    public static final long USER_NOT_LOGGED_IN = 0x101;
    public static final long FUNCTION_FAILED = 0x6;
}
