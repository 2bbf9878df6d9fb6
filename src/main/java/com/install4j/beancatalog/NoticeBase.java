/*
 * Shows an HTML message next to a button that records the choice through saveHidden and then hides
 * the panel.
 */
package com.install4j.beancatalog;

import com.welneria.internal.gui.MultilineLabel;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Notice above a bean's configuration that the user can hide for good.
 */
public abstract class NoticeBase extends JPanel {

    protected NoticeBase(String htmlText) {
        super(new BorderLayout(10, 0));
        add(new MultilineLabel(htmlText), BorderLayout.CENTER);
        JButton hideButton = new JButton("Don't show again");
        hideButton.addActionListener(e -> {
            saveHidden();
            setVisible(false);
        });
        add(hideButton, BorderLayout.EAST);
        // isHidden runs inside this constructor, before subclass fields are initialised, so
        // implementations must not depend on them.
        setVisible(!isHidden());
    }

    protected abstract boolean isHidden();

    protected abstract void saveHidden();
}
