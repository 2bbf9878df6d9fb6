/*
 * Action bound to one fixed URL, which it opens in the browser through the install4j API each time
 * it is invoked.
 */
package com.welneria.internal.gui;

import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.net.URL;

/**
 * Action that opens a URL in the web browser.
 */
public abstract class UrlAction extends BaseAction {
    private final URL url;

    protected UrlAction(URL url) {
        this.url = url;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Util.showUrl(url);
    }
}
