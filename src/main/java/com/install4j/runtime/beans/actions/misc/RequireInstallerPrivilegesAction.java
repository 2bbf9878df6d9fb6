package com.install4j.runtime.beans.actions.misc;

import com.install4j.api.actions.Action;

/**
 * The "RequireInstallerPrivilegesAction" bean.
 */
public class RequireInstallerPrivilegesAction implements Action {
}
