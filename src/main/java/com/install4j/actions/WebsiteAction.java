/*
 * Web link action for a caller-supplied URL. The constructor passes the URL to the parent link
 * action and sets the label, shared website icon and tooltip.
 */
package com.install4j.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.UrlAction;

import java.net.URL;

import javax.swing.Action;

public class WebsiteAction extends UrlAction {

    public WebsiteAction(URL url) {
        super(url);
        setLocalizedName("install4j on the Web");
        Actions.WEBSITE.bindTo(this);
        putValue(Action.SHORT_DESCRIPTION, "Connects you to the install4j web site");
    }
}
