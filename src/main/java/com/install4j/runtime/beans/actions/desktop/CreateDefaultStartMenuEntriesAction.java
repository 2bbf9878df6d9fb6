package com.install4j.runtime.beans.actions.desktop;

import com.install4j.api.actions.Action;

/**
 * The "CreateDefaultStartMenuEntriesAction" bean.
 */
public class CreateDefaultStartMenuEntriesAction implements Action {
}
