/*
 * Failure strategies of actions, each with a numeric ID for lookup and a lowercase XML value, such
 * as "ask_user" for ASK_USER.
 */
package com.install4j.runtime.beans.actions;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * What happens when an action fails. IDs match the bean info failure strategies.
 */
public enum FailureStrategy implements XMLEnum {
    CONTINUE(0),
    QUIT(1),
    ASK_USER(2);

    private final int id;

    FailureStrategy(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Null for an unknown ID.
     */
    public static FailureStrategy getById(int id) {
        // Linear scan over the three constants; callers must handle the null returned for IDs
        // outside 0 to 2.
        for (FailureStrategy strategy : values()) {
            if (strategy.id == id) {
                return strategy;
            }
        }
        return null;
    }

    @Override
    public String getXMLValue() {
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
