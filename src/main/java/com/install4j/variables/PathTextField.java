/*
 * Defines a 20-column completing text field with completion and file dropping enabled.
 */
package com.install4j.variables;

import com.welneria.internal.gui.CompletingTextField;

public class PathTextField extends CompletingTextField {
    public PathTextField() {
        super(20);
        setCompletionEnabled(true);
        setFileDropEnabled(true);
    }
}
