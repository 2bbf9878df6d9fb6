/*
 * Bean for loading a response file that holds the names of variables to leave out. It starts as an
 * empty array, and the setter stores the caller's array itself.
 */
package com.install4j.runtime.beans.actions.misc;

import com.install4j.api.actions.Action;

/**
 * The "LoadResponseFileAction" bean.
 */
public class LoadResponseFileAction implements Action {
    private String[] excludedVariables = new String[0];

    public String[] getExcludedVariables() {
        return excludedVariables;
    }

    public void setExcludedVariables(String[] excludedVariables) {
        this.excludedVariables = excludedVariables;
    }
}
