/*
 * Editable row model for one launcher in the service list, pairing the launcher with its stored
 * service settings, which may be null. The constructor copies those settings into mutable fields.
 * When no settings exist, it uses the defaults and leaves the service disabled. The setters change
 * only these fields, never the settings object. Dependencies are held as one comma-separated
 * string, and splitDependencies turns such text back into a list of names.
 */
package com.install4j.association.ui;

import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher2.StartAccount;
import com.install4j.config.launcher2.StartupType;

import java.util.Arrays;
import java.util.List;

public class ServiceEntry {
    private final Launcher2 project;
    private final com.install4j.config.launcher2.ServiceEntry settings;
    private boolean enabled;
    private StartupType startupType;
    private StartAccount accountType;
    private String dependencies;

    ServiceEntry(Launcher2 project, com.install4j.config.launcher2.ServiceEntry settings) {
        this.project = project;
        this.settings = settings;
        // A launcher without stored settings starts unchecked; one with settings starts enabled.
        this.enabled = settings != null;
        this.startupType = settings != null ? settings.getStartupType() : com.install4j.config.launcher2.ServiceEntry.DEFAULT_STARTUP_TYPE;
        this.accountType = settings != null ? settings.getStartAccount() : com.install4j.config.launcher2.ServiceEntry.DEFAULT_START_ACCOUNT;
        // Joins the stored names with ", ", so the names Tcpip and Dnscache become "Tcpip,
        // Dnscache".
        this.dependencies = settings != null
                ? String.join(", ", settings.getDependencies())
                : "";
    }

    public Launcher2 getProject() {
        return project;
    }

    public com.install4j.config.launcher2.ServiceEntry getSettings() {
        return settings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public StartupType getStartupType() {
        return startupType;
    }

    public void setStartupType(StartupType startupType) {
        this.startupType = startupType;
    }

    public StartAccount getAccountType() {
        return accountType;
    }

    public void setAccountType(StartAccount accountType) {
        this.accountType = accountType;
    }

    public String getDependencies() {
        return dependencies;
    }

    public void setDependencies(String dependencies) {
        // null is stored as an empty string, which keeps the field non-null.
        this.dependencies = dependencies == null ? "" : dependencies;
    }

    /**
     * null or blank input gives an empty list. Otherwise the text is split on commas, each part is
     * trimmed and empty parts are dropped, so " a, ,b," gives [a, b]. Either result is
     * unmodifiable.
     */
    public static List<String> splitDependencies(String input) {
        if (input == null || input.isBlank()) {
            return List.of();
        }
        return Arrays.stream(input.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }
}
