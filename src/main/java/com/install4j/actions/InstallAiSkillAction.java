/*
 * Action that opens a dialog for installing a bundled agent skill into a chosen AI agent's skills
 * directory. On each trigger it builds the bundle from the application's home directory. The
 * bundle holds the skill files under resource/skill, a description shown to the user, and two
 * placeholder substitutions that point at the command line compiler and at the home directory.
 */
package com.install4j.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.skill.SkillBundle;
import com.welneria.internal.skill.SkillInstallDialog;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;

import javax.swing.Action;

public class InstallAiSkillAction extends BaseAction {

    private static final SvgIcon aiIcon = Actions.loadIcon("ai.svg");

    private final ProjectContext frame;

    public InstallAiSkillAction(ProjectContext frame) {
        this.frame = frame;
        setLocalizedName("Install AI Skill");
        putValue(Action.SHORT_DESCRIPTION, "Install the install4j skill into the chosen AI agent's skills directory");
        aiIcon.bindTo(this);
        putValue("toolbarText", new String[]{"AI", "Skill"});
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SkillInstallDialog skillInstallDialog = new SkillInstallDialog(frame.getFrame(), createSkillBundle());
        skillInstallDialog.setVisible(true);
    }

    private SkillBundle createSkillBundle() {
        File installDir = Install4JApplication.getInstance().getHomeDirectory();
        File skillDir = new File(installDir, "resource/skill");
        // A missing skill directory throws a RuntimeException before the dialog is created, so the
        // dialog is never shown without its bundle.
        if (!skillDir.isDirectory()) {
            throw new RuntimeException("Skill bundle " + skillDir.getAbsolutePath() + " missing");
        }
        // On Windows the compiler path gets an .exe suffix; on other systems the file name has no
        // suffix.
        File cli = new File(installDir,"bin/install4jc" + (Util.isWindows() ? ".exe" : ""));
        return new SkillBundle("install4j-projects", skillDir, """
An agent skill is a knowledge package that an AI coding assistant auto-loads when working
on install4j projects.<p>
After you install it, your coding agent will be able to modify and create install4j project files.
</p>""", Map.of("@INSTALL4JC_PATH@", cli.getAbsolutePath(), "@INSTALL4J_HOME@", installDir.getAbsolutePath()));
    }
}
