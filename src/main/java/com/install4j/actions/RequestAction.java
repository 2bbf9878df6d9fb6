/*
 * Action that posts a request to the application for a fixed path, with optional form data.
 * Subclasses override getPostData to build that data and use urlEncode for each value.
 */
package com.install4j.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.BaseAction;
import com.install4j.Install4JApplication;

import java.awt.event.ActionEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RequestAction extends BaseAction {

    private String path;

    public RequestAction(String text, String path) {
        this.path = path;
        setLocalizedName(text);
        Actions.REQUEST.bindTo(this);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        Install4JApplication.getInstance().postRequest(getPath(), getPostData());
    }

    protected String getPath() {
        return path;
    }

    protected String getPostData() {
        // The base sends no data, so a plain instance posts only the path.
        return null;
    }

    protected String urlEncode(String text) {
        // Null and empty text both become an empty string; other text is form-encoded as
        // ISO-8859-1.
        if (text == null || text.isEmpty())
            return "";
        return URLEncoder.encode(text, StandardCharsets.ISO_8859_1);
    }
}
