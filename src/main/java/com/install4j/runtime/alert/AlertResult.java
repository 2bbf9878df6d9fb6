/*
 * Holds the button chosen in an alert and its index in the alert's button list, as show returns
 * them.
 */
package com.install4j.runtime.alert;

/**
 * The button that closed an alert. Closing the window counts as the cancel button.
 */
public class AlertResult<T> {
    private final T selectedButton;
    /**
     * -1 when the alert closed without a matching cancel button.
     */
    private final int selectedIndex;

    AlertResult(T selectedButton, int selectedIndex) {
        this.selectedButton = selectedButton;
        this.selectedIndex = selectedIndex;
    }

    public T getSelectedButton() {
        return selectedButton;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
