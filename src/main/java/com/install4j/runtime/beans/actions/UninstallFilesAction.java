package com.install4j.runtime.beans.actions;

import com.install4j.api.actions.Action;

/**
 * The "UninstallFilesAction" bean.
 */
public class UninstallFilesAction implements Action {
}
