/*
 * An immutable holder: the constructor stores the index and both texts in final fields, and the
 * getters return them unchanged, so nothing changes a slot after it is created.
 */
package com.install4j.signing.pkcs11.slots;

/**
 * A slot of a PKCS#11 library that holds a token: its position in the slot list, which is the
 * slot index of the signing settings, and the texts the library reports for it.
 */
public class Pkcs11Slot {
    private final int index;
    private final String description;
    private final String manufacturer;

    public Pkcs11Slot(int index, String description, String manufacturer) {
        this.index = index;
        this.description = description;
        this.manufacturer = manufacturer;
    }

    public int getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
