package com.welneria.internal.gui;

/**
 * Answers of a question dialog. YES and PROCEED accept the question; NO and CANCEL decline it.
 */
public enum DialogButton {
    YES, NO, PROCEED, CANCEL;

    public boolean isAccepted() {
        return this == YES || this == PROCEED;
    }

    public boolean isConfirmed() {
        return isAccepted();
    }

    public boolean isAffirmative() {
        return isAccepted();
    }
}
