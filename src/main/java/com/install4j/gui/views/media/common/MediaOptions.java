/*
 * Helper, not a component, that owns one architecture combo box offering every
 * ExecutableArchitecture value and moves its selection to and from any ArchitectureAware config. A
 * page adds the label and combo to its own panel and calls load and save around editing.
 */
package com.install4j.gui.views.media.common;

import com.install4j.config.media.ArchitectureAware;
import com.install4j.dsl.annotations.ExecutableArchitecture;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The media options shared by the Windows media pages: the target architecture.
 */
public class MediaOptions {
    private final JComboBox<ExecutableArchitecture> architectureComboBox = new JComboBox<>(ExecutableArchitecture.values());

    public void load(ArchitectureAware config) {
        architectureComboBox.setSelectedItem(config.getArchitecture());
    }

    public void save(ArchitectureAware config) {
        config.setArchitecture((ExecutableArchitecture)architectureComboBox.getSelectedItem());
    }

    public void addComponents(JPanel panel) {
        panel.add(new JLabel("Architecture:"));
        panel.add(architectureComboBox);
    }

    public static void addSummary(List<String[]> summary, ArchitectureAware config) {
        // String.valueOf turns a missing architecture into the text "null" instead of failing.
        summary.add(new String[] {"Architecture", String.valueOf(config.getArchitecture())});
    }
}
