/*
 * List items that return a copy of themselves through createCopy.
 */
package com.welneria.internal.util;

/**
 * A list item that can be copied, e.g. by a "duplicate" action.
 */
public interface CopyableItem {
    CopyableItem createCopy();
}
