/*
 * Nine image placements, each holding the matching GridBagConstraints constant. That constant is
 * the value stored for an anchor and mapped back by getByValue.
 */
package com.install4j.api.beans;

import java.awt.GridBagConstraints;

/**
 * Where an image is placed, stored by its value.
 */
public enum Anchor {
    CENTER(GridBagConstraints.CENTER),
    NORTH(GridBagConstraints.NORTH),
    NORTHEAST(GridBagConstraints.NORTHEAST),
    EAST(GridBagConstraints.EAST),
    SOUTHEAST(GridBagConstraints.SOUTHEAST),
    SOUTH(GridBagConstraints.SOUTH),
    SOUTHWEST(GridBagConstraints.SOUTHWEST),
    WEST(GridBagConstraints.WEST),
    NORTHWEST(GridBagConstraints.NORTHWEST);

    private final int value;

    Anchor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null for an unknown value.
     */
    public static Anchor getByValue(int value) {
        // Linear search over the nine constants. A value outside them, such as
        // GridBagConstraints.BASELINE, returns null, so callers must check for null.
        for (Anchor anchor : values()) {
            if (anchor.value == value) {
                return anchor;
            }
        }
        return null;
    }
}
