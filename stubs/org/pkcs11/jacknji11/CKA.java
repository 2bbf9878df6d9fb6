// Stands in for jacknji11 (org.pkcs11.jacknji11), the Java binding of PKCS#11, which is not served
// from Maven Central: only the members the program calls, over the software token in Cryptoki.
package org.pkcs11.jacknji11;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An attribute: its type and value as bytes, a number or text.
 */
public class CKA {
    public static final long CLASS = 0x0;
    public static final long LABEL = 0x3;
    public static final long VALUE = 0x11;
    public static final long KEY_TYPE = 0x100;
    public static final long ID = 0x102;

    public final long type;
    private final Object value;

    public CKA(long type, Object value) {
        this.type = type;
        this.value = value;
    }

    public byte[] getValue() {
        return switch (value) {
            case String s -> s.getBytes(StandardCharsets.UTF_8);
            case Long l -> ByteBuffer.allocate(8).putLong(l).array();
            // Any other value type, such as the Boolean that jacknji11 accepts, fails this cast
            // with a ClassCastException.
            case null, default -> (byte[]) value;
        };
    }

    public String getValueStr() {
        return value instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : (String) value;
    }

    public Long getValueLong() {
        return value instanceof byte[] bytes ? ByteBuffer.wrap(bytes).getLong() : (Long) value;
    }
}
