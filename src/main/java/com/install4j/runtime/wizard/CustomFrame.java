/*
 * A JFrame that only passes its title to the Swing constructor.
 */
package com.install4j.runtime.wizard;

import javax.swing.JFrame;

/**
 * Frame shown by installer code.
 */
public class CustomFrame extends JFrame {
    public CustomFrame(String title) {
        super(title);
    }
}
