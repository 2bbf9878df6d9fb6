/*
 * An IOException subclass carrying only a message, with no cause.
 */
package com.install4j.dsl.annotations;

import java.io.IOException;

public class ConfigException extends IOException {
    public ConfigException(String message) {
        super(message);
    }
}
