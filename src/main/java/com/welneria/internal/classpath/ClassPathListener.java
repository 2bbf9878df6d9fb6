/*
 * Callback that ClassPath invokes after a source is added or removed.
 */
package com.welneria.internal.classpath;

public interface ClassPathListener {
    void onEntryChanged(ClassPathChangeEvent entry);
}
