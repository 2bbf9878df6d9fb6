/*
 * Shows a set of names as a sorted list below a title label, and setNames replaces the whole list
 * each time.
 */
package com.install4j.gui.steps.installer.scripts.panels;

import java.awt.BorderLayout;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Side panel of a code dialog that lists names the code can use, sorted, under a title.
 */
public class NameSetPanel extends JPanel {
    private final JLabel titleLabel = new JLabel();
    private final JList<String> list = new JList<>();

    public NameSetPanel() {
        super(new BorderLayout(0, 4));
        add(titleLabel, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    public void setNames(Set<String> names, String title) {
        titleLabel.setText(title + ":");
        // The TreeSet sorts the names in natural, case-sensitive string order, so "B" is listed
        // before "a".
        list.setListData(new TreeSet<>(names).toArray(new String[0]));
    }
}
