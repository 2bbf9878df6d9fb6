package com.install4j.runtime.beans.actions.misc;

import com.install4j.api.actions.Action;

/**
 * The "RequestPrivilegesAction" bean.
 */
public class RequestPrivilegesAction implements Action {
}
