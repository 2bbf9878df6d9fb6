/*
 * Enum of dialog answers; isConfirmed and isAffirmative give the same result as isAccepted.
 */
package com.welneria.internal.gui;

/**
 * Answers of a question dialog. YES and PROCEED accept the question; NO and CANCEL decline it. A
 * question shows the answers declared from its accepting to its declining one, so each pair that
 * is asked (YES and NO, YES and CANCEL, PROCEED and CANCEL) is declared side by side.
 */
public enum DialogButton {
    NO, YES, CANCEL, PROCEED;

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
