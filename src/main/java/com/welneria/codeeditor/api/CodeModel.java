/*
 * Supplies the current list of choosable elements through a single method, so a lambda can serve
 * as the model.
 */
package com.welneria.codeeditor.api;

import java.util.List;

/**
 * The elements of type T that the code editor can choose from, such as the configured JDKs.
 */
@FunctionalInterface
public interface CodeModel<T> {
    List<T> getElements();
}
