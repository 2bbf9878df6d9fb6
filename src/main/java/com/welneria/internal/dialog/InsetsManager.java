package com.welneria.internal.dialog;

/**
 * Owner of dialog pages, such as a page dialog or the window that opens one.
 */
public interface InsetsManager {
}
