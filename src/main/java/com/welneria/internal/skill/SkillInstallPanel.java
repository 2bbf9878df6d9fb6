/*
 * Panel with a directory field, a browse button and an install button. Install copies the skill
 * into the entered directory and shows the resulting path in a status label. installed records a
 * successful copy and drives canClose, which lets the dialog close without asking only after an
 * install or with an empty field.
 */
package com.welneria.internal.skill;

import com.welneria.internal.AppServices;
import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.Messages;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Lets the user choose the skills directory of an agent and install the skill there.
 */
public class SkillInstallPanel extends JPanel {
    private final Window owner;
    private final SkillBundle skill;
    private final JTextField directoryField = new JTextField();
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * Set after the first successful install and never reset, so a later change of the directory
     * does not bring the question back.
     */
    private boolean installed;

    public SkillInstallPanel(Window owner, SkillBundle skill) {
        // Three columns per row: label, growing field, button.
        super(new MigLayout("insets 0, wrap 3", "[][grow, fill][]"));
        this.owner = owner;
        this.skill = skill;
        directoryField.setName("skillsDirectoryField");
        JButton browseButton = new JButton(Messages.get("browse.action"));
        JButton installButton = new JButton(Messages.get("install.action"));
        installButton.setName("installButton");
        add(new JLabel(Messages.get("skills.directory.label")));
        add(directoryField);
        add(browseButton);
        // "skip 1" leaves the label column empty, and "split 2" shares the field cell between the
        // status label and the button, which keeps its own width.
        add(installButton, "skip 1, split 2, growx 0");
        add(statusLabel);
        browseButton.addActionListener(e -> chooseDirectory());
        installButton.addActionListener(e -> install());
    }

    private void chooseDirectory() {
        // Opens at the directory already entered.
        JFileChooser chooser = new JFileChooser(directoryField.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            // A cancelled chooser leaves the field as it was.
            directoryField.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void install() {
        String directory = directoryField.getText().trim();
        // Only checked for emptiness; a directory that does not exist is created by the copy when
        // the skill has files.
        if (directory.isEmpty()) {
            AppServices.getInstance().showMessage(this, Messages.get("no.skills.directory.alert"), null, JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            File target = skill.install(new File(directory));
            installed = true;
            statusLabel.setText(Messages.get("skill.installed.label", target.getPath()));
        } catch (IOException e) {
            // The exception's message goes along as the detail text, and installed stays as it
            // was.
            AppServices.getInstance().showMessage(this, Messages.get("skill.install.failed.alert"), e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Closing without installing into an entered directory needs the user's confirmation.
     */
    public boolean canClose() {
        // Short-circuits, so the question appears only when a directory was entered and nothing
        // has been installed yet.
        return installed || directoryField.getText().trim().isEmpty()
                || AppServices.getInstance().askChoice(this, Messages.get("skill.not.installed.title"),
                        Messages.get("skill.not.installed.message"), DialogButton.YES, DialogButton.NO,
                        JOptionPane.QUESTION_MESSAGE).isAffirmative();
    }
}
