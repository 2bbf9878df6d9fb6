package com.welneria.internal.gui;

import com.welneria.internal.AppServices;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;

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
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
            AppServices.getInstance().showMessage(WindowUtil.getActiveWindow(), Messages.get("browser.failed.alert"), url.toString(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
