package com.welneria.internal.gui;

/**
 * Answers of a yes/no question.
 */
public enum ConfirmOption {
    YES, NO;

    public boolean isAffirmative() {
        return this == YES;
    }
}
