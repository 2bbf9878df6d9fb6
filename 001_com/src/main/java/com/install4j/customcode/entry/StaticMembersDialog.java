package com.install4j.customcode.entry;

import com.welneria.codeeditor.compile.CompilationException;
import com.install4j.Install4JApplication;
import com.install4j.compiler.scripting.ScriptCompiler;
import com.install4j.compiler.scripting.ScriptSource;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.common.SetupContext;
import com.install4j.gui.steps.installer.code.AbstractCodeDialog;
import com.install4j.gui.steps.installer.scripts.panels.NameSetPanel;

import java.awt.Window;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Code dialog for static method and field definitions that scripts can use without imports.
 */
public class StaticMembersDialog extends AbstractCodeDialog {

    public StaticMembersDialog(Window owner, SetupContext setupContext) {
        super(owner, setupContext);
        initOwner(owner);
        initDialog();
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        configureEditor(new ScriptSource("code.Completion"), null, "");
        ((NameSetPanel)getSidePanel()).setNames(createNameSet(), "Static members");
    }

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
        // Cleared first, so text and state from an earlier showing do not carry over.
        reset();
        setSourceText(s);
        ProjectContext context = getProjectContext();
        // The modal flag covers only the time the dialog is visible. Because it is reset in
        // finally, an exception while showing cannot leave it set.
        context.setModalDialogShowing(true);
        try {
            setVisible(true);
        } finally {
            context.setModalDialogShowing(false);
        }
    }

    @Override
    protected void compile(String currentCodeString) throws CompilationException, IOException {
        try {
            ScriptCompiler scriptCompiler = ScriptCompiler.getInstance();
            // The custom code classpath is added first, so the definitions can refer to custom
            // code classes.
            scriptCompiler.addClasspath(getProjectContext().getProject().getInstallerConfig().getCustomCode().getClasspath());
            scriptCompiler.compileSources(getScriptSources(), Install4JApplication.getInstance().getCompilerClasspath(true));

            // Compiled against the project's configured compiler target.
            scriptCompiler.compileClass(currentCodeString, null, getProjectContext().getProject().getTemplates().getCompilerTarget(), "");

        } finally {
            // Runs in finally, so the shared compiler never keeps this class loader after a call,
            // even when compilation fails.
            ScriptCompiler.getInstance().setClassLoader((URLClassLoader) null);
        }
    }
}
