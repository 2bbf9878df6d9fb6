/*
 * Changes Unix file modes from octal or chmod-style symbolic strings, and finds the shell and
 * executables from the environment. setMode reads the current permission set, rebuilds or edits it
 * in memory and writes it back in one call. An octal mode replaces the set, while symbolic clauses
 * edit it in order.
 */
package com.install4j.api.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Unix file system helpers.
 */
public final class UnixFileSystem {
    /**
     * Relies on PosixFilePermission's declaration order: owner read, write, execute, then group,
     * then others. Index w*3+p therefore selects a class and a permission.
     */
    private static final PosixFilePermission[] PERMISSIONS = PosixFilePermission.values();

    private UnixFileSystem() {
    }

    /**
     * Sets the mode of a file, given in octal ("755") or in the symbolic form of chmod ("u+x",
     * "go-w", "a=r"). Nothing happens on file systems without Unix permissions.
     */
    public static void setMode(String mode, File file) throws IOException {
        Set<PosixFilePermission> permissions;
        try {
            permissions = Files.getPosixFilePermissions(file.toPath());
        } catch (UnsupportedOperationException e) {
            return;
        }
        // With four digits only the low nine permission bits are applied. 755 is binary 111101101,
        // which sets everything except group and others write.
        if (mode.matches("[0-7]{3,4}")) {
            int bits = Integer.parseInt(mode, 8);
            permissions = EnumSet.noneOf(PosixFilePermission.class);
            for (int i = 0; i < 9; i++) {
                // OWNER_READ is bit 8 (0400), OTHERS_EXECUTE bit 0 (0001)
                if ((bits & (1 << (8 - i))) != 0) {
                    permissions.add(PERMISSIONS[i]);
                }
            }
        } else {
            // Clauses apply left to right to the current set. "u+x,go-w" first adds owner execute,
            // then removes group and others write.
            for (String clause : mode.split(",")) {
                applyClause(clause.trim(), permissions);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }

    private static void applyClause(String clause, Set<PosixFilePermission> permissions) {
        int op = 0;
        // Finds the first operator. A clause without one, such as "u", is rejected.
        while (op < clause.length() && "+-=".indexOf(clause.charAt(op)) < 0) {
            op++;
        }
        if (op == clause.length()) {
            throw new IllegalArgumentException("Invalid mode " + clause);
        }
        String who = clause.substring(0, op);
        // An empty class part, or one containing a, means all three classes, so "+x" acts like
        // "a+x". Letters outside ugo and rwx are ignored.
        if (who.isEmpty() || who.contains("a")) {
            who = "ugo";
        }
        char operator = clause.charAt(op);
        String what = clause.substring(op + 1);
        for (int w = 0; w < 3; w++) {
            if (who.indexOf("ugo".charAt(w)) < 0) {
                continue;
            }
            for (int p = 0; p < 3; p++) {
                PosixFilePermission permission = PERMISSIONS[w * 3 + p];
                boolean named = what.indexOf("rwx".charAt(p)) >= 0;
                // = removes every unnamed permission of the chosen classes and adds the named
                // ones, - removes the named ones, and + adds them. For "u=r", owner read is added
                // and owner write and execute are removed.
                if (operator == '=' ? !named : operator == '-' && named) {
                    permissions.remove(permission);
                } else if (named) {
                    permissions.add(permission);
                }
            }
        }
    }

    /**
     * The user's login shell from $SHELL, /bin/sh without one.
     */
    public static String getShell() {
        String shell = System.getenv("SHELL");
        // An empty SHELL counts as unset.
        return shell == null || shell.isEmpty() ? "/bin/sh" : shell;
    }

    /**
     * The executable file of that name in a directory of $PATH, or null.
     */
    public static File findExecutableInPath(String name) {
        String path = System.getenv("PATH");
        if (path != null) {
            // Directories are tried in PATH order and the first executable regular file wins.
            for (String dir : path.split(File.pathSeparator)) {
                File file = new File(dir, name);
                if (file.isFile() && file.canExecute()) {
                    return file;
                }
            }
        }
        return null;
    }
}
