/*
 * Checks for a newer version by reading an XML update descriptor from a URL. startUpdater runs
 * findNewerVersion on one background thread at a time and shows the outcome in a message dialog on
 * the Swing event thread. init must run before any check, because its launcher supplies the app
 * name used in the default address. launcher and checkThread are static and shared by all callers.
 */
package com.welneria.internal.update;

import com.install4j.launcher.AbstractLauncher;
import com.welneria.internal.AppServices;
import com.welneria.internal.gui.WindowUtil;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Asks the update server of the product whether there is a newer version. The server answers with
 * an update descriptor: entry elements whose newVersion attributes name the versions that can be
 * downloaded. -Dinstall4j.updateUrl sets the address of the descriptor.
 */
public class UpdateChecker {
    /**
     * Set by init; getUpdateUrl needs it.
     */
    private static AbstractLauncher launcher;
    private static Thread checkThread;

    public static void init(AbstractLauncher launcher) {
        UpdateChecker.launcher = launcher;
    }

    /**
     * The address of the update descriptor.
     */
    public static URI getUpdateUrl() {
        // The default address is built before the property is looked up, so launcher must be set
        // even when the property overrides it.
        return URI.create(System.getProperty("install4j.updateUrl", AbstractLauncher.HOME_URL + "/updates/" + launcher.getAppName() + "/updates.xml"));
    }

    /**
     * Starts the check of the updater with the application id on a background thread and reports
     * its result to the user. Returns false if a check is still running. The VM options are those
     * of an updater process; the check here runs in this process.
     */
    public static synchronized boolean startUpdater(String applicationId, String[] vmOptions, boolean wait, Window parent) throws IOException {
        // Together with synchronized, this test keeps to one check at a time; a finished thread is
        // replaced.
        if (checkThread != null && checkThread.isAlive()) {
            return false;
        }
        checkThread = new Thread(() -> {
            String message;
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            try {
                String newVersion = findNewerVersion();
                message = newVersion == null ? "You are using the latest version (" + AbstractLauncher.VERSION + ")."
                        : "Version " + newVersion + " is available.";
            } catch (IOException | JDOMException e) {
                // Both a failed download and a descriptor that is not well-formed XML end here.
                message = "The update server could not be reached: " + e.getMessage();
                messageType = JOptionPane.ERROR_MESSAGE;
            }
            // Copied to final locals because the lambda passed to invokeLater can only capture
            // effectively final values.
            String text = message;
            int type = messageType;
            // Shown on the event thread; without a parent, the active window owns the message.
            SwingUtilities.invokeLater(() -> AppServices.getInstance().showMessage(parent != null ? parent : WindowUtil.getActiveWindow(),
                    "Check For Update", text, type));
        }, "update check");
        checkThread.start();
        // Waiting blocks until the check ends and its message is queued. The message itself still
        // appears later on the event thread, so a caller on that thread sees it only after
        // returning.
        if (wait) {
            try {
                checkThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the check keeps running, and true is still
                // returned.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /**
     * The highest version in the update descriptor if it is newer than the running one, else null.
     */
    public static String findNewerVersion() throws IOException, JDOMException {
        Document document;
        try (InputStream in = getUpdateUrl().toURL().openStream()) {
            document = new SAXBuilder().build(in);
        }
        // Starts from the running version, so only a higher entry sets result; if the running
        // version cannot be parsed, every parsable entry qualifies.
        ModuleDescriptor.Version newest = parse(AbstractLauncher.VERSION);
        String result = null;
        for (Element entry : document.getRootElement().getChildren("entry")) {
            // A missing newVersion gives an empty string, which cannot be parsed, so that entry is
            // skipped.
            ModuleDescriptor.Version version = parse(entry.getAttributeValue("newVersion", ""));
            // For example, running 2.1 with entries 2.0, 2.3 and 2.2 gives 2.3: 2.0 is lower, 2.3
            // raises the bar, and 2.2 falls below it.
            if (version != null && (newest == null || version.compareTo(newest) > 0)) {
                newest = version;
                result = version.toString();
            }
        }
        return result;
    }

    /**
     * Turns an unparsable version into null, so one bad entry does not end the search.
     */
    private static ModuleDescriptor.Version parse(String version) {
        try {
            return ModuleDescriptor.Version.parse(version);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
