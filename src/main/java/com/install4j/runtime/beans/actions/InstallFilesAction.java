package com.install4j.runtime.beans.actions;

import com.install4j.api.actions.Action;

/**
 * The "InstallFilesAction" bean.
 */
public class InstallFilesAction implements Action {
}
