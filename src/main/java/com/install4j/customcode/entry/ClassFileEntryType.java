/*
 * Provides the form for adding a single class or resource file to custom code. Besides the
 * inherited field check, isInputValid reads the chosen file with jclasslib. A class in the default
 * package, or a file that fails to parse as byte code, brings up a yes/no prompt, and only a No
 * answer rejects the input. The BaseConfigProvider passed in supplies the project file used to
 * expand and resolve the path. Accepted input becomes a CustomCode.FileEntry.
 */
package com.install4j.customcode.entry;

import com.welneria.internal.gui.DialogButton;
import com.install4j.GuiSupport;
import com.install4j.config.application.CustomCode;
import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.FileChooserPanel;
import com.install4j.launcher2.LauncherFiles;

import java.io.File;

import javax.swing.JOptionPane;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.jetbrains.annotations.NotNull;

/**
 * Panel for specifying a path to a single class or resource file.
 */
public class ClassFileEntryType extends FileChooserPanel {

    private static final String[] extensions = new String[]{"class"};

    private BaseConfigProvider context;

    public ClassFileEntryType(BaseConfigProvider context) {
        super("File:", "Add a single class file or resource file to a special custom code jar file for the installer. Inner classes will be selected automatically.");
        this.context = context;
    }

    @Override
    protected String getChooserTitle() {
        return "Choose a .class file";
    }

    @Override
    protected String[] getFileExtensions() {
        return extensions;
    }

    @Override
    protected String getFileDescription() {
        return "Java class files";
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile projectProvider) {
        return new CustomCode.FileEntry(projectProvider);
    }

    @Override
    public boolean isInputValid() {
        // Because && short-circuits, the class-file check runs only after the field check passes.
        // An invalid field therefore never leads to a file read.
        return validateField(getTextField(), "a class or resource file") && validateClassFile(getTextField().getText());
    }

    private boolean validateClassFile(String filePath) {
        ProjectFile projectFile = context.getBaseConfig();
        // Project path variables in the entered text are expanded first, and the result is then
        // resolved against the project file.
        String resolveFile = projectFile.getProjectOptions().expandPath(filePath);
        try {
            File file = LauncherFiles.resolveFile(resolveFile, projectFile).getCanonicalFile();
            ClassFile classFile = ClassFileReader.readFromFile(file);
            // Class names read from byte code use / as separator. For example, a/b/Foo contains
            // one, while Foo in the default package does not.
            boolean inNamedPackage = classFile.getThisClassName().contains("/");
            if (!inNamedPackage) {
                if (!GuiSupport.showChoice(this, "Class is not usable", "The selected class is in the default package and will not be usable from scripts." +
                        "\n\nDo you want to add it anyway?", DialogButton.YES, DialogButton.NO, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
                    return false;
                }
            }
        } catch (InvalidByteCodeException e) {
            // A file that is found but cannot be parsed can still be kept if the user answers Yes.
            if (!GuiSupport.showChoice(this, "Error loading class", "There was an error loading the selected class. This means that it will not be usable from scripts." +
                    "\n\nDo you want to add it anyway?", DialogButton.YES, DialogButton.NO, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
                return false;
            }
        } catch (Exception e) {
            // not a readable class file, nothing to check
        }
        // This point is reached for a named-package class, for a prompt answered Yes, or for any
        // other exception, such as a resource file that is not byte code.
        return true;
    }
}
