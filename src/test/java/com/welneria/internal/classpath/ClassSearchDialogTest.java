/*
 * Tests the class search, main class and class selection dialogs against class paths built on disk
 * in a temporary directory. A static ClassPath made once in setUp joins a jar and a class folder
 * that both hold a/b/C, so the dialogs must show it only once. Each test creates its dialog on the
 * event dispatch thread and starts the call that returns the choice through GuiTestSupport.start.
 * It then waits for the dialog, drives it on the event thread and reads the chosen entry from the
 * future.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.gui.GuiTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ClassSearchDialogTest {
    @TempDir
    static Path dir;
    static ClassPath classPath = new ClassPath();

    @BeforeAll
    static void setUp() throws Exception {
        GuiTestSupport.installServices();
        File jar = dir.resolve("lib.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[] {"a/b/C.class", "a/b/D.class", "a/readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds a single byte, not real class data.
                out.write(1);
            }
        }
        JarClassSource jarSource = new JarClassSource();
        jarSource.setSourcePath(jar.getPath());
        classPath.add(jarSource);
        Files.createDirectories(dir.resolve("classes/a/b"));
        Files.write(dir.resolve("classes/a/b/C.class"), new byte[1]);
        // The folder repeats a/b/C from the jar and adds a/E, which the jar lacks.
        Files.write(dir.resolve("classes/a/E.class"), new byte[1]);
        DirectoryClassSource dirSource = new DirectoryClassSource();
        dirSource.setSourcePath(dir.resolve("classes").toString());
        classPath.add(dirSource);
    }

    @Test
    void searchListsEachClassOnceAndReturnsChoice() throws Exception {
        JFrame frame = new JFrame();
        // One-element array so the lambda run on the event thread can hand the dialog back.
        ClassSearchDialog[] dialog = new ClassSearchDialog[1];
        GuiTestSupport.onEdt(() -> dialog[0] = new ClassSearchDialog(frame));
        CompletableFuture<ClassEntry> result = GuiTestSupport.start(() ->
                dialog[0].search(classPath, entry -> !entry.getClassName().endsWith("D"), "Classes", "Pick one", false));
        GuiTestSupport.waitForDialog(ClassSearchDialog.class);
        GuiTestSupport.onEdt(() -> {
            // a/b/C is in the jar and the folder but listed once; D is filtered out
            assertEquals("[a.b.C, a.E]", dialog[0].getListModel().toString());
            // Index 1 is a.E, the entry the future must then return.
            dialog[0].getList().setSelectedIndex(1);
            dialog[0].getOkButton().doClick();
        });
        ClassEntry entry = GuiTestSupport.get(result);
        assertEquals("a.E", entry.getClassName());
        // openStream is expected to give a stream for the chosen entry, which here comes from the
        // class folder.
        assertNotNull(entry.openStream());
    }

    /**
     * Builds a minimal public class with the given internal name, extending java.lang.Object at
     * class file version 17. With withMain true it also declares public static void main(String[])
     * with no code. ClassWriter(0) computes no frames or stack sizes.
     */
    static byte[] classBytes(String name, boolean withMain) {
        org.objectweb.asm.ClassWriter writer = new org.objectweb.asm.ClassWriter(0);
        writer.visit(org.objectweb.asm.Opcodes.V17, org.objectweb.asm.Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        if (withMain) {
            writer.visitMethod(org.objectweb.asm.Opcodes.ACC_PUBLIC | org.objectweb.asm.Opcodes.ACC_STATIC, "main", "([Ljava/lang/String;)V", null, null).visitEnd();
        }
        return writer.toByteArray();
    }

    @Test
    void mainClassDialogListsOnlyClassesWithMain() throws Exception {
        // Main.class lies under app/p, matching its internal name p/Main, so the directory source
        // can find it as p.Main.
        Path main = Files.createDirectories(dir.resolve("app/p")).resolve("Main.class");
        Files.write(main, classBytes("p/Main", true));
        Path plain = dir.resolve("Plain.class");
        // Plain.class sits at the top of the temp directory although its internal name is q/Plain;
        // the findClass check below expects the file source to report it as q.Plain all the same.
        Files.write(plain, classBytes("q/Plain", false));
        ClassPath appPath = new ClassPath();
        DirectoryClassSource dirSource = new DirectoryClassSource();
        dirSource.setSourcePath(dir.resolve("app").toString());
        appPath.add(dirSource);
        FileClassSource fileSource = new FileClassSource();
        fileSource.setPath(plain.toString());
        appPath.add(fileSource);
        assertEquals("q.Plain", appPath.findClass("q.Plain").getClassName());

        JFrame frame = new JFrame();
        com.install4j.editor.entries.MainClassDialog[] dialog = new com.install4j.editor.entries.MainClassDialog[1];
        GuiTestSupport.onEdt(() -> dialog[0] = new com.install4j.editor.entries.MainClassDialog(frame));
        CompletableFuture<ClassEntry> result = GuiTestSupport.start(() -> dialog[0].selectMainClass(appPath));
        GuiTestSupport.waitForDialog(com.install4j.editor.entries.MainClassDialog.class);
        // The list may still be empty when the dialog appears, so this polls up to 100 times at 50
        // ms each, about five seconds in all.
        for (int i = 0; i < 100 && dialog[0].getListModel().isEmpty(); i++) {
            Thread.sleep(50);
        }
        GuiTestSupport.onEdt(() -> {
            // Only p.Main has a main method, so q.Plain is left out.
            assertEquals("[p.Main]", dialog[0].getListModel().toString());
            // OK without a selection keeps the dialog open
            dialog[0].getOkButton().doClick();
            assertTrue(dialog[0].isVisible());
            dialog[0].getList().setSelectedIndex(0);
            dialog[0].getOkButton().doClick();
        });
        assertEquals("p.Main", GuiTestSupport.get(result).getClassName());
    }

    @Test
    void selectionDialogAcceptsClassesOnly() throws Exception {
        JFrame frame = new JFrame();
        ClassSelectionDialog[] dialog = new ClassSelectionDialog[1];
        GuiTestSupport.onEdt(() -> {
            dialog[0] = new ClassSelectionDialog(frame, "Classes", false, null);
            dialog[0].setClassSource(classPath);
        });
        CompletableFuture<Object> shown = GuiTestSupport.start(() -> {
            dialog[0].setVisible(true);
            return null;
        });
        GuiTestSupport.waitForDialog(ClassSelectionDialog.class);
        GuiTestSupport.onEdt(() -> {
            JTree tree = GuiTestSupport.find(dialog[0], JTree.class, null);
            assertTrue(List.of(tree.getMouseListeners()).contains(ToolTipManager.sharedInstance()), "the renderer's tooltips are shown");
            // A prefix search from row 0 finds the package node b; with it selected, OK must stay
            // disabled.
            TreePath pkg = tree.getNextMatch("b", 0, javax.swing.text.Position.Bias.Forward);
            tree.setSelectionPath(pkg);
            assertFalse(dialog[0].getOkButton().isEnabled());
            // After b is expanded, its class C becomes visible to the next prefix search, and
            // selecting it enables OK.
            tree.expandPath(pkg);
            tree.setSelectionPath(tree.getNextMatch("C", 0, javax.swing.text.Position.Bias.Forward));
            assertTrue(dialog[0].getOkButton().isEnabled());
            dialog[0].getOkButton().doClick();
        });
        GuiTestSupport.get(shown);
        // The selection dialog reports the name in slash form, a/b/C, unlike the dotted names
        // returned by the other dialogs.
        assertEquals("a/b/C", dialog[0].getSelectedClassName());
    }
}
