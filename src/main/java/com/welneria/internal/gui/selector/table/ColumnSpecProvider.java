/*
 * Gives the column spec that one selector column is built from.
 */
package com.welneria.internal.gui.selector.table;

/**
 * Column of a table selector, usually an enum constant that holds the column's spec.
 */
public interface ColumnSpecProvider {
    ColumnSpec getColumnSpec();
}
