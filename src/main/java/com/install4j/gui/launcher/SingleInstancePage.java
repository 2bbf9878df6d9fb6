/*
 * Supplies the HTML description for the single-instance settings handled by the base panel; the
 * description points to registering a startup handler through the launcher API's Controller class.
 */
package com.install4j.gui.launcher;

import com.install4j.editor.ConfigEditor;

import org.jetbrains.annotations.NotNull;

public class SingleInstancePage extends SingleInstanceConfigPanel {
    public SingleInstancePage(ConfigEditor editor) {
        super(editor);
    }

    @Override
    @NotNull
    protected String getInstanceDescription() {
        return "In the <code>Controller</code> class of the " +
                "<a href=\"exe4j.service\">exe4j launcher API</a> you can register a startup handler to receive the command line parameters " +
                "if the same user has started the executable again. In this way, you can handle file associations with a single application instance.";
    }
}
