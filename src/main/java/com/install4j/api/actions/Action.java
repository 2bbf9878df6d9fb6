package com.install4j.api.actions;

import com.install4j.api.beans.Bean;

/**
 * A bean that runs as part of an action list.
 */
public interface Action extends Bean {
}
