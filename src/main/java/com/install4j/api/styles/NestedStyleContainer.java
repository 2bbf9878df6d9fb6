/*
 * Contract for styles that list the IDs of the styles nested in them.
 */
package com.install4j.api.styles;

import java.util.List;

/**
 * A style that refers to further styles by their IDs.
 */
public interface NestedStyleContainer {
    List<String> getNestedStyleIds();
}
