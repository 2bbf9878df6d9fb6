/*
 * Code editor dialog for static method and field definitions that scripts can use without imports.
 * showWithSource resets the dialog, loads the given source and shows it, while flagging the
 * project context as showing a modal dialog. compile builds the text against the custom code
 * archives, at the project's script language level, in a fresh temporary directory. That directory
 * is deleted whatever the outcome, so no compiled output is kept.
 */
package com.install4j.customcode.entry;

import com.welneria.codeeditor.compiler.CompilationException;
import com.welneria.codeeditor.jdk.LanguageLevel;
import com.welneria.internal.io.FileUtil;
import com.install4j.compiler.scripting.ScriptBuilder;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.installer.code.AbstractCodeDialog;
import com.install4j.gui.steps.installer.scripts.panels.NameSetPanel;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StaticMembersDialog extends AbstractCodeDialog {

    public StaticMembersDialog(Window owner, ProjectContext setupContext) {
        super(owner, setupContext);
        initOwner(owner);
        initDialog();
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        // The editor is configured with an empty name, the same name that createNameSet offers and
        // that compileCustomCode receives.
        configureEditor("");
        ((NameSetPanel)getSidePanel()).setNames(createNameSet(), "Static members");
    }

    /**
     * The set holds exactly one entry, the empty name, so the side panel lists a single item under
     * "Static members".
     */
    private Set<String> createNameSet() {
        Set<String> result = new HashSet<>();
        result.add("");
        return result;
    }

    @Override
    protected void appendDescription(List<String> list, StringBuilder htmlBuilder) {
        htmlBuilder.append("Enter a number of static method and field definitions like:<br><br>" +
                "<pre>    static int DEFAULT_PORT = 12345;\n\n    static void defineVariables(Context context, String prefix) {\n" +
                "       for (int i = 0; i &lt; 10; i++) context.setVariable(prefix + i, i);\n" +
                "    }</pre><br>" +
                "All definitions will be available in scripts without any import. Static state is not shared between elevated and unelevated actions.");
    }

    public void showWithSource(String s) {
        reset();
        setSourceText(s);
        ProjectContext context = getProjectContext();
        // The flag is cleared in finally, so an exception while the dialog is showing cannot leave
        // it set.
        context.setModalDialogShowing(true);
        try {
            setVisible(true);
        } finally {
            context.setModalDialogShowing(false);
        }
    }

    @Override
    protected void compile(String currentCodeString) throws CompilationException, IOException {
        File outputDir = Files.createTempDirectory("staticMembers").toFile();
        try {
            ScriptBuilder scriptCompiler = ScriptBuilder.create();
            // The class path comes from the project's custom code handlers, so the definitions can
            // refer to classes in custom code.
            scriptCompiler.appendJarClasspath(getProjectContext().getProject().getMedia().getCustomCode().collectHandlers());
            scriptCompiler.finish();

            // Compiled against the project's configured script language level.
            LanguageLevel languageLevel = getProjectContext().getProject().getTemplates().getScriptJavaVersion();
            scriptCompiler.compileCustomCode(currentCodeString, outputDir, languageLevel, "");
            // The static definitions are compiled into outputDir first, and compile then runs on
            // that same directory at the same language level.
            scriptCompiler.compile(languageLevel, outputDir);
        } finally {
            // Runs in finally, so the compiled classes never stay behind, even when compilation
            // fails.
            FileUtil.deleteRecursively(outputDir);
        }
    }
}
