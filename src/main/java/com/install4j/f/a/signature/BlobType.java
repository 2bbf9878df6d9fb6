/*
 * Names the special slots with fixed numbers, read through getSlot. The numbers are not
 * consecutive, so they cannot come from ordinal().
 */
package com.install4j.f.a.signature;

/**
 * Special slots of a code directory. The slot number is also the blob type in the superblob.
 */
public enum BlobType {
    INFO(1),
    REQUIERMENTS(2),
    RESOURCE_DIR(3),
    ENTITLEMENTS(5),
    ENTITLEMENTS_DER(7),
    LAUNCH_CONSTRAINT_PARENT(9);

    private final int slot;

    BlobType(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
