/*
 * Turns the project's launchers into an editable list of Windows service settings stored in
 * MsixMedia. On load, each launcher flagged as installed as a service becomes a ServiceEntry,
 * paired with any stored settings that have the same launcher id. The list panel edits these
 * entries in place, and validation checks the dependency names of enabled entries. On save, the
 * stored services list is rebuilt from enabled entries only. Both validation and saving call
 * commitEdit first, so a half-finished table edit is included. writeSummary renders the stored
 * entries as HTML tables.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.dsl.annotations.ExecutableMode;

import java.awt.CardLayout;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page for configuring which service launchers are installed as Windows services,
 * and with which startup type, account, and dependencies.
 */
public class ServicesPage extends OptionsPage {

    public static final String NAME = "Services";

    private static final String LOG_NAME = ServicesPage.class.getName();

    /**
     * Accepts only letters, digits, dot, underscore and hyphen, with at least one character;
     * spaces make a name invalid.
     */
    private static final Pattern SERVICE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9._-]+");
    /**
     * Upper length limit applied to each single dependency name, not to the whole list.
     */
    private static final int MAX_NAME_LENGTH = 256;
    private static final String LIST_CARD = "list";
    private static final String EMPTY_CARD = "empty";

    private ServiceListPanel servicesList;
    /**
     * Working copy built by loadSettings; entries not flagged enabled are never saved.
     */
    private java.util.List<ServiceEntry> services;
    private CardLayout cardLayout;
    private JPanel cardPanel;

    public ServicesPage(InstallerFrame installerFrame) {
        super(installerFrame, LOG_NAME);
        init();
    }

    @Override
    public String getTitle() {
        return NAME;
    }

    @Override
    protected String getDescription() {
        return "Configure services";
    }

    @Override
    public boolean isPageValid() {
        // Pulls any open cell edit into the entries first, otherwise the last typed value would
        // escape validation.
        servicesList.commitEdit();
        for (ServiceEntry service : services) {
            if (!service.isEnabled()) {
                continue;
            }
            // A null dependency string counts as empty and is skipped.
            String deps = service.getDependencies() == null ? "" : service.getDependencies().trim();
            // Text that contains a variable is not checked name by name.
            if (deps.isEmpty() || containsVariable(deps)) {
                continue;
            }
            // Dependencies are comma-separated; for "Tcpip, my svc" the first name passes and "my
            // svc" fails on its space.
            for (String dep : deps.split(",")) {
                dep = dep.trim();
                if (dep.isEmpty()) {
                    continue;
                }
                if (dep.length() > MAX_NAME_LENGTH || !SERVICE_NAME_PATTERN.matcher(dep).matches()) {
                    // Selects the offending service so its editor is showing when the error
                    // appears.
                    servicesList.selectElement(service);
                    showValidationError(
                            "Service \"" + service.getProject().getName(false) + "\": dependency '" + dep + "' is not a valid Windows service name.",
                            servicesList
                    );
                    return false;
                }
            }
        }
        // The superclass check runs only after every enabled service has passed.
        return super.isPageValid();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The list must exist before the panel is built and before any loadSettings call.
        services = new ArrayList<>();
        servicesList = new ServiceListPanel(this);
    }

    @Override
    protected JPanel createPanel() {
        // One growing, filling column; the intro label row and the card row are separated by an
        // unrelated gap, and only the card row grows.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]unrel[grow]"));
        panel.add(new MultilineLabel(
                "Service launchers are not installed by default. Select <b>Install this service</b> to install a service during the installation."
        ), "growx");

        // A card layout switches between the list and an explanatory message when no service
        // launchers exist.
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.add(servicesList, LIST_CARD);

        JPanel emptyCard = new JPanel(new MigLayout("fill, insets dialog", "[grow]", "[grow]"));
        emptyCard.add(new MultilineLabel(
                "<b>No service launchers defined.</b><br/>\n" +
                        "Add a launcher with executable type <b>Windows service</b> on the Launchers step to configure services here."
        ), "align center");
        cardPanel.add(emptyCard, EMPTY_CARD);

        panel.add(cardPanel, "grow, push");
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // Cleared first so repeated loads do not add duplicate rows.
        services.clear();

        MsixMedia msixConfig = getServicesConfig();
        // Stored settings keyed by launcher id; if two entries share an id, the later one wins.
        Map<String, com.install4j.config.launcher2.ServiceEntry> existing = new LinkedHashMap<>();
        for (com.install4j.config.launcher2.ServiceEntry entry : msixConfig.getServices()) {
            existing.put(entry.getLauncherId(), entry);
        }

        // Rows follow the project's launcher order; stored settings for launchers that are no
        // longer services get no row and are therefore dropped on the next save.
        for (Launcher2 l : getFrame().getProject().getLaunchers().getItems()) {
            if (!l.isInstalledAsService()) {
                continue;
            }
            // A launcher without stored settings is given null, which saveSettings later replaces
            // with a new entry.
            services.add(new ServiceEntry(l, existing.get(l.getId())));
        }

        servicesList.setElements(services);
        // Shows the empty message card whenever no launcher qualifies.
        cardLayout.show(cardPanel, services.isEmpty() ? EMPTY_CARD : LIST_CARD);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // The open cell edit is committed before the entries are read.
        servicesList.commitEdit();
        MsixMedia msixConfig = getServicesConfig();
        java.util.List<com.install4j.config.launcher2.ServiceEntry> saved = new ArrayList<>();
        for (ServiceEntry service : services) {
            if (!service.isEnabled()) {
                continue;
            }
            // Reuses the stored settings object when one exists, so any of its properties that
            // this page does not set are kept.
            com.install4j.config.launcher2.ServiceEntry e = service.getSettings() != null ? service.getSettings() :
                    new com.install4j.config.launcher2.ServiceEntry(msixConfig.getProject(), service.getProject().getId());
            // The launcher id is set even on a reused object, keeping it tied to its row's
            // launcher.
            e.setLauncherId(service.getProject().getId());
            e.setStartupType(service.getStartupType());
            e.setStartAccount(service.getAccountType());
            // The free-text dependency string is converted to the list form that is stored.
            e.setDependencies(ServiceEntry.splitDependencies(service.getDependencies()));
            saved.add(e);
        }
        // The stored list is replaced as a whole: with three service launchers and one disabled,
        // exactly two entries remain.
        msixConfig.getServices().clear();
        msixConfig.getServices().addAll(saved);
    }

    void markModified() {
        getFrame().setModified(true);
    }

    private MsixMedia getServicesConfig() {
        return (MsixMedia) getFrame().getMediaSet();
    }

    @Override
    public void writeSummary(PrintWriter pw, InstallerConfigBase project) {
        // The local list shadows the page field and reads the stored entries, not the edited rows.
        List<com.install4j.config.launcher2.ServiceEntry> services = ((MsixMedia) project).getServices();
        // Nothing at all is written when no services are stored.
        if (services.isEmpty()) {
            return;
        }

        pw.print("<ul>\n");
        for (com.install4j.config.launcher2.ServiceEntry service : services) {
            pw.print("<li>");
            // Each value is HTML-escaped, and dependencies are joined with ", ".
            TableWriter.writeTable(pw, new String[][] {
                    {"Launcher id", HtmlUtil.escape(service.getLauncherId())},
                    {"Startup type", HtmlUtil.escape(service.getStartupType().toString())},
                    {"Start account", HtmlUtil.escape(service.getStartAccount().toString())},
                    {"Dependencies", HtmlUtil.escape(String.join(", ", service.getDependencies()))}
            });
            pw.print("</li>");
        }
        pw.print("</ul>\n");
        pw.println("<br/>");
    }

}
