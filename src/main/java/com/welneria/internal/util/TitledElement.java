/*
 * Elements whose title can be read and replaced.
 */
package com.welneria.internal.util;

/**
 * An element that is shown under a title.
 */
public interface TitledElement {
    String getTitle();

    void setTitle(String title);
}
