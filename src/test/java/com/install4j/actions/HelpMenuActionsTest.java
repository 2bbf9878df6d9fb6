/*
 * Drives the help menu's update check, support and sales requests, purchase action and
 * command-line-tools action without real hosts or a real desktop. System properties point the
 * actions at a local VendorServer or at a shell script. The test then reads back the dialog text,
 * the request paths the server recorded, or the arguments the script logged. Dialogs are found by
 * polling the open windows; their label and text-field text is gathered and the dialog is
 * disposed. AppServices is installed fresh before each test and reset after it. System properties
 * are JVM-wide and stay set, so each test sets the ones its action reads before running the
 * action.
 */
package com.install4j.actions;

import com.install4j.Install4JApplication;
import com.install4j.Install4JSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.welneria.internal.AppServices;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.VendorServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The help menu's actions that reach outside hosts and the desktop, against stand-ins.
 */
@Timeout(60)
class HelpMenuActionsTest {
    @TempDir
    Path dir;

    /**
     * Resetting before installing means this class always runs on its own Install4JSettings,
     * whatever an earlier test class left installed.
     */
    @BeforeEach
    void installServices() {
        // the program's own services, which show the messages in dialogs
        AppServices.reset();
        AppServices.install(new Install4JSettings());
    }

    @AfterEach
    void resetServices() {
        AppServices.reset();
    }

    @Test
    void theUpdateCheckReportsTheNewestVersionOfTheUpdateServer() throws Exception {
        // The descriptor offers 998.1 and 999.0.2. The message must name 999.0.2, the higher of
        // the two.
        Path updates = Files.writeString(dir.resolve("updates.xml"),
                "<updateDescriptor><entry newVersion=\"998.1\"/><entry newVersion=\"999.0.2\"/></updateDescriptor>");
        // The server answers with the written descriptor, and getUpdateUrl() gives the address the
        // action reads from install4j.updateUrl.
        try (VendorServer server = new VendorServer(updates, 0)) {
            System.setProperty("install4j.updateUrl", server.getUpdateUrl());
            new CheckUpdateAction(new ProjectContext(new ProjectConfig())).actionPerformed(null);
            assertTrue(closeDialog().contains("Version 999.0.2 is available."));
        }
    }

    @Test
    void anUnreachableUpdateServerIsReported() throws Exception {
        // Nothing is expected to listen on loopback port 1, so the connection fails and the action
        // must report it in a dialog.
        System.setProperty("install4j.updateUrl", "http://127.0.0.1:1/updates.xml");
        new CheckUpdateAction(new ProjectContext(new ProjectConfig())).actionPerformed(null);
        assertTrue(closeDialog().contains("The update server could not be reached"));
    }

    @Test
    void supportAndSalesRequestsArePostedToTheRequestServer() throws Exception {
        try (VendorServer server = new VendorServer(dir, 0)) {
            System.setProperty("install4j.requestServer", server.getRequestUrl());
            // The action runs on the event thread through invokeLater. The test thread stays free
            // to find and close the dialog the action shows.
            SwingUtilities.invokeLater(() -> new SupportRequestAction("Support").actionPerformed(null));
            assertTrue(closeDialog().contains("Your request has been sent."));
            SwingUtilities.invokeLater(() -> new SalesRequestAction("Sales").actionPerformed(null));
            // The sales dialog's text is not checked; closing it lets the test move on to the
            // recorded requests.
            closeDialog();
            List<String> requests = server.getRequests();
            // The server records request paths in arrival order, so the support request is
            // expected first and the sales request second.
            assertEquals(2, requests.size());
            assertTrue(requests.get(0).startsWith("/request/support?product=install4j&platform="), requests.get(0));
            // The version is expected in ISO-8859-1 URL encoding, as it appears in the query.
            assertTrue(requests.get(0).contains("&version=" + URLEncoder.encode(Install4JApplication.VERSION, StandardCharsets.ISO_8859_1)), requests.get(0));
            // The sales request's whole path and query are fixed, with an empty name value.
            assertEquals("/request/sales?type=sales&name=", requests.get(1));
        }
    }

    @Test
    void urlsAndPathsAreHandedToTheDesktop() throws Exception {
        Path log = dir.resolve("opened.txt");
        // The script appends its first argument to the log, one line for each time the desktop
        // command is run.
        Path opener = Files.writeString(dir.resolve("opener.sh"), "#!/bin/sh\necho \"$1\" >> " + log + "\n");
        // The action can only run the script once its execute bit is set.
        assertTrue(opener.toFile().setExecutable(true));
        System.setProperty("install4j.desktopCommand", opener.toString());
        new PurchaseAction().actionPerformed(null);
        new RevealToolsAction().actionPerformed(null);
        // The opener runs in separate processes, so this polls up to 100 × 50 ms, about 5 seconds,
        // until both lines are logged.
        for (int i = 0; i < 100 && (!Files.exists(log) || Files.readAllLines(log).size() < 2); i++) {
            Thread.sleep(50);
        }
        // Compared as sets, because the two launches may finish in either order.
        assertEquals(Set.of(Install4JApplication.SHOP_URL.toString(), Install4JApplication.getInstance().getCommandLineToolsDirectory().getPath()),
                Set.copyOf(Files.readAllLines(log)));
    }

    /**
     * Waits for the message dialog, closes it and returns its text.
     */
    private static String closeDialog() throws Exception {
        // Polls up to 200 × 50 ms, about 10 seconds, and takes the first JDialog that is showing.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    StringBuilder text = new StringBuilder();
                    // Reading the components and disposing the dialog both happen on the event
                    // thread. invokeAndWait makes the text complete before it is returned.
                    SwingUtilities.invokeAndWait(() -> {
                        collectText(dialog, text);
                        dialog.dispose();
                    });
                    return text.toString();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Walks the tree depth-first, adding the text of each label and text component on its own
     * line. It does not descend into a label or text component, only into other containers.
     */
    private static void collectText(Container container, StringBuilder text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel label) {
                text.append(label.getText()).append('\n');
            } else if (component instanceof JTextComponent textComponent) {
                text.append(textComponent.getText()).append('\n');
            } else if (component instanceof Container child) {
                collectText(child, text);
            }
        }
    }
}
