/*
 * Supplies the base project configuration as a ProjectFile.
 */
package com.install4j.dsl.annotations;

public interface BaseConfigProvider {

    ProjectFile getBaseConfig();

}
