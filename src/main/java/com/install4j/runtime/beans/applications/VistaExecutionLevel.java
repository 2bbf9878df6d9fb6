/*
 * The three execution levels a Windows executable can request, lowest first.
 */
package com.install4j.runtime.beans.applications;

/**
 * The privileges a Windows executable of an application asks for.
 */
public enum VistaExecutionLevel {
    AS_INVOKER, HIGHEST_AVAILABLE, REQUIRE_ADMINISTRATOR
}
