/*
 * Installs a skill folder through SkillInstallDialog and checks the copy. A temporary folder holds
 * a SKILL.md with two placeholders and a binary file in a subfolder, and it is wrapped in a
 * SkillBundle together with a placeholder map. The dialog is shown through start, and the test
 * waits for it, sets the target field and clicks install and then OK. After joining, it checks
 * that the placeholders in the text were filled, that the binary file was copied unchanged, and
 * that no message was recorded.
 */
package com.welneria.internal.skill;

import com.welneria.internal.gui.GuiTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SkillInstallDialogTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() {
        GuiTestSupport.installServices();
    }

    @Test
    void installCopiesFolderWithPlaceholdersFilled() throws Exception {
        Path skillDir = Files.createDirectories(dir.resolve("skill/docs"));
        Files.writeString(dir.resolve("skill/SKILL.md"), "run @TOOL@ in @HOME@");
        // The bytes below are compared exactly after the install, so this file must be copied as
        // is, without placeholder replacement.
        Files.write(skillDir.resolve("logo.bin"), new byte[] {(byte)0xff, (byte)0xfe, 0});
        SkillBundle skill = new SkillBundle("demo", dir.resolve("skill").toFile(), "An <b>agent</b> skill",
                Map.of("@TOOL@", "/opt/tool", "@HOME@", "/opt"));
        JFrame frame = new JFrame();
        SkillInstallDialog[] dialog = new SkillInstallDialog[1];
        GuiTestSupport.onEdt(() -> dialog[0] = new SkillInstallDialog(frame, skill));
        CompletableFuture<Object> shown = GuiTestSupport.start(() -> {
            dialog[0].setVisible(true);
            return null;
        });
        GuiTestSupport.waitForDialog(SkillInstallDialog.class);
        // The target folder is never created by the test, so reading from it afterwards shows that
        // the install creates it.
        Path target = dir.resolve("agent/skills");
        GuiTestSupport.onEdt(() -> {
            assertEquals("Install Test Agent Skill", dialog[0].getTitle());
            GuiTestSupport.find(dialog[0], JTextField.class, "skillsDirectoryField").setText(target.toString());
            GuiTestSupport.find(dialog[0], JButton.class, "installButton").doClick();
            dialog[0].getOkButton().doClick();
        });
        GuiTestSupport.get(shown);
        // The copy lands under the bundle name "demo", not under the source folder name "skill",
        // with both placeholders replaced.
        assertEquals("run /opt/tool in /opt", Files.readString(target.resolve("demo/SKILL.md")));
        assertArrayEquals(new byte[] {(byte)0xff, (byte)0xfe, 0}, Files.readAllBytes(target.resolve("demo/docs/logo.bin")));
        assertTrue(GuiTestSupport.messages.isEmpty());
    }
}
