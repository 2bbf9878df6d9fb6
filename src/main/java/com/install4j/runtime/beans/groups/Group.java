package com.install4j.runtime.beans.groups;

import com.install4j.api.beans.Bean;

/**
 * The "Group" bean.
 */
public class Group implements Bean {
}
