/*
 * Callback that receives a ConfigChangeEvent describing a project configuration change.
 */
package com.install4j.dsl.annotations;

public interface ConfigChangeListener {
    void configChanged(ConfigChangeEvent e);
}
