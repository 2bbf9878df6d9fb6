/*
 * A single shared instance prints text to the standard output stream that was set when the class
 * loaded. askPassword prints a prompt and reads one line, from the JVM console when there is one
 * and from standard input otherwise.
 */
package com.install4j.runtime.installer.helper.console;

import com.install4j.api.context.UserCanceledException;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Text output and prompts on the terminal. Passwords are read without echo where the JVM has a
 * console; end of input cancels.
 */
public class ConsoleImpl {
    private static final ConsoleImpl INSTANCE = new ConsoleImpl();

    private final PrintStream out = System.out;
    /**
     * Created on first use and then kept, so input that is already buffered from standard input is
     * not lost between prompts.
     */
    private BufferedReader reader;

    public static ConsoleImpl getInstance() {
        return INSTANCE;
    }

    private ConsoleImpl() {
    }

    public void println() {
        out.println();
    }

    public void println(String text) {
        out.println(text);
    }

    /**
     * Returns the entered password, or the default value for an empty entry.
     */
    public String askPassword(String prompt, String defaultValue) throws UserCanceledException {
        out.print(prompt + " ");
        // The prompt has no line break, so it is flushed to make it appear before input is read.
        out.flush();
        String line;
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword();
            line = password == null ? null : new String(password);
        } else {
            try {
                if (reader == null) {
                    reader = new BufferedReader(new InputStreamReader(System.in));
                }
                line = reader.readLine();
            } catch (IOException e) {
                line = null;
            }
        }
        // End of input from either source, or a read error on standard input, counts as a cancel.
        if (line == null) {
            throw new UserCanceledException();
        }
        // An empty entry with a null default is returned as the empty string.
        return line.isEmpty() && defaultValue != null ? defaultValue : line;
    }
}
