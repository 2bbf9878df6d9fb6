/*
 * Declares the callback a component uses to ask a validator whether its current input may be
 * accepted.
 */
package com.welneria.internal.gui;

/**
 * A component whose input is checked by a validator before it is accepted.
 */
public interface ValidatingComponent {
    interface Validator {
        /**
         * Whether the input of the component is valid; type names the kind of input and label the
         * field it is shown with.
         */
        boolean validate(ValidatingComponent comp, String type, Object label);
    }
}
