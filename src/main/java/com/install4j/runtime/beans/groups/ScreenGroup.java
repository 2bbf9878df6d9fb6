package com.install4j.runtime.beans.groups;

/**
 * The "ScreenGroup" bean.
 */
public class ScreenGroup extends Group {
}
