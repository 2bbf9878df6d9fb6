/*
 * Request action for the sales path whose form data gives the request type and the URL-encoded
 * name from the stored settings.
 */
package com.install4j.actions;

import com.install4j.config.ConfigPaths;

public class SalesRequestAction extends RequestAction {

    public SalesRequestAction(String name) {
        super(name, "sales");
    }

    @Override
    protected String getPostData() {
        return "type=sales&name=" + urlEncode(ConfigPaths.getInstance().getSettings().getName());
    }
}
