package com.install4j.runtime.beans.actions.desktop;

import com.install4j.api.actions.Action;

/**
 * The "RegisterAddRemoveAction" bean.
 */
public class RegisterAddRemoveAction implements Action {
}
