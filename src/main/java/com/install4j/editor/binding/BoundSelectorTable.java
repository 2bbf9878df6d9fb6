/*
 * Table selector that turns row enable, remove and move-up/down callbacks into undo records. Each
 * override first lets the superclass handle the change, then hands the same rows to an
 * UndoRecorder that is built during initSelector.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;

import java.awt.Component;
import java.util.List;

public abstract class BoundSelectorTable<E extends TableRow> extends TableSelector<E> {
    private UndoRecorder<E> undoRecorder;
    private BindingContext context;

    public BoundSelectorTable(Component owner, BindingContext context) {
        super(owner);
        this.context = context;
    }

    @Override
    public void initSelector() {
        // The row hooks below dereference undoRecorder, so it is created here, ahead of the
        // superclass setup. activatorProvider() is read once at this point and kept by the
        // recorder.
        this.undoRecorder = new UndoRecorder<>(this, context, activatorProvider());
        super.initSelector();
    }

    /**
     * The default provider yields a null activator, and UndoRecorder registers no edit when its
     * activator is null, so a subclass must override this for its rows to be undoable.
     */
    public ViewActivatorProvider activatorProvider() {
        return () -> null;
    }

    public UndoRecorder<E> getUndoRecorder() {
        return undoRecorder;
    }

    @Override
    protected void rowsEnabledChanged(List<E> rows, boolean enabled) {
        super.rowsEnabledChanged(rows, enabled);
        undoRecorder.recordEnabledChange(rows, enabled);
    }

    @Override
    protected void rowsRemoved(List<TableSelector.RemovedRow<E>> rows) {
        super.rowsRemoved(rows);
        undoRecorder.recordRemove(rows);
    }

    @Override
    protected void rowsMovedUp(List<E> rows) {
        super.rowsMovedUp(rows);
        undoRecorder.recordMoveUp(rows);
    }

    @Override
    protected void rowsMovedDown(List<E> rows) {
        super.rowsMovedDown(rows);
        undoRecorder.recordMoveDown(rows);
    }
}
