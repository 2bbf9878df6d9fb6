/*
 * Checks that the path list renderer shows a compiler variable entry as plain text. The label
 * names the variable, gives its separator as a compiler variable reference and quotes the relative
 * prefix, with no style markup around any of them.
 */
package com.install4j.editor.entries;

import com.install4j.b.b.classpath.ClassPathList.CompilerVariable;
import com.install4j.config.ProjectConfig;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PathEntryRendererTest {
    @Test
    void aCompilerVariableEntryShowsItsSeparatorWithoutStyleMarkup() throws Exception {
        CompilerVariable entry = new CompilerVariable(ProjectConfig.createRootElement());
        entry.setName("CP");
        entry.setUseRelativePrefix(true);
        entry.setRelativePrefix("C:\\lib");
        // The renderer is called directly with an empty list, index 0 and no selection or focus,
        // and its component is read back as a JLabel.
        JLabel label = (JLabel) new PathEntryPanel.Renderer().getListCellRendererComponent(new JList<>(), entry, 0, false, false);
        assertEquals("Compiler variable CP (separator ${compiler:sys.pathlistSeparator}, relative prefix 'C:\\lib')", label.getText());
    }
}
