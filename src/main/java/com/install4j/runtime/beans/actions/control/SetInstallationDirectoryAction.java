package com.install4j.runtime.beans.actions.control;

import com.install4j.api.actions.Action;

/**
 * The "SetInstallationDirectoryAction" bean.
 */
public class SetInstallationDirectoryAction implements Action {
}
