/*
 * Tracks one project configuration and a dirty flag, and forwards change notices to registered
 * listeners. setConfig moves this observer's property listener from the old project to the new one
 * and clears the flag. After that, any property change on the attached project sets the flag.
 * Listeners get a ConfigChangeEvent when the flag flips or the project is replaced; it carries the
 * current project, the previous one (null for flag-only events) and the flag.
 */
package com.install4j.launcher;

import com.install4j.dsl.annotations.ConfigChangeEvent;
import com.install4j.dsl.annotations.ConfigChangeListener;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

public class ConfigObserver implements PropertyChangeListener {
    private ProjectFile config;
    /**
     * A HashSet, so registering the same listener twice has no extra effect, and the order in
     * which listeners are notified is not fixed.
     */
    private Set<ConfigChangeListener> listeners = new HashSet<>();
    private boolean changed = false;

    public ProjectFile getConfig() {
        return config;
    }

    public void setConfig(ProjectFile config) {
        if (this.config != null) {
            this.config.removeChangeListener(this);
        }
        ProjectFile oldConfig = this.config;
        this.config = config;
        // The flag is cleared before the replacement event is sent. If the old project was dirty,
        // listeners therefore first get a flag-only event and then the event naming the old
        // project.
        setChanged(false);
        config.addChangeListener(this);
        notifyListeners(oldConfig);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        setChanged(true);
    }

    public void setChanged(boolean changed) {
        boolean oldChanged = this.changed;
        this.changed = changed;
        // Only real transitions notify, so further property changes on a project that is already
        // dirty stay silent.
        if (oldChanged != changed) {
            notifyListeners(null);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public void addListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(ProjectFile oldConfig) {
        ConfigChangeEvent configChangeEvent = new ConfigChangeEvent(this, config, oldConfig, changed);
        for (ConfigChangeListener listener : listeners) {
            listener.configChanged(configChangeEvent);
        }
    }
}
