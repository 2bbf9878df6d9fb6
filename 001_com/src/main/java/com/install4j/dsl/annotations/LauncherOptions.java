package com.install4j.dsl.annotations;

/**
 * Options of a launcher that are given when it is started rather than stored with its project.
 */
public class LauncherOptions {
}
