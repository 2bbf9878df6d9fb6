/*
 * Keeps an ordered list of config items together with property change listeners that are attached
 * to every item in it. Listeners registered through addListenerToAll are remembered, so addItem,
 * replaceItem and removeAllItems can attach them to incoming items and detach them from outgoing
 * ones. Items are found by their id or by a non-empty customized id. printItemList renders the
 * list as a report table.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.report.ReportOptions;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.steps.AbstractStep;
import com.install4j.gui.steps.common.items.ItemListRenderer;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

@XsdComplexType
public abstract class ConfigItemList<T extends BuildConfigBase> extends ConfigSection {
    /**
     * Listeners to attach to every current and future item; kept apart from the section's own
     * change listeners.
     */
    private ArrayList<PropertyChangeListener> propertyChangeListeners = new ArrayList<>();

    private List<T> items = new ArrayList<>();

    protected ConfigItemList(ProjectFile config) {
        super(config);
    }

    /**
     * Returns the live list, so adding to it directly skips the listener attachment done by
     * addItem.
     */
    public List<T> getItems() {
        return items;
    }

    public void relativizePaths(File oldProjectFileDir, File newProjectFileDir) {
        for (BuildConfigBase mediaSet : getItems()) {
            mediaSet.makeAllPathsRelative(oldProjectFileDir, newProjectFileDir);
        }
    }

    public void addListenerToAll(PropertyChangeListener l) {
        // The listener is registered on the section and on each item, and remembered for items
        // added later; registering the same listener twice stores it twice in the list.
        addChangeListener(l);
        propertyChangeListeners.add(l);
        for (BuildConfigBase mediaSet : items) {
            mediaSet.addPropertyChangeListener(l);
        }
    }

    public void removeListenerFromAll(PropertyChangeListener l) {
        removeChangeListener(l);
        propertyChangeListeners.remove(l);
        for (BuildConfigBase mediaSet : items) {
            mediaSet.removePropertyChangeListener(l);
        }
    }

    public void addItem(T mediaSet) {
        for (PropertyChangeListener l : propertyChangeListeners) {
            mediaSet.addPropertyChangeListener(l);
        }
        items.add(mediaSet);
    }

    public void replaceItem(int index, T item) {
        BuildConfigBase oldItem = items.get(index);
        for (PropertyChangeListener l : propertyChangeListeners) {
            oldItem.removePropertyChangeListener(l);
        }
        for (PropertyChangeListener l : propertyChangeListeners) {
            item.addPropertyChangeListener(l);
        }
        items.set(index, item);
    }

    public T findItemById(String refId) {
        for (BuildConfigBase mediaSet : items) {
            // An item matches on its generated id, or on its customized id when that is non-empty;
            // the first match in list order wins, and no match gives null.
            if (mediaSet.getId().equals(refId) || !mediaSet.getCustomizedId().isEmpty() && mediaSet.getCustomizedId().equals(refId)) {
                return (T) mediaSet;
            }
        }
        return null;
    }

    public int indexOfItemById(String refId) {
        T t = findItemById(refId);
        if (t == null) {
            // No match yields index 0, the same value as a match on the first item.
            return 0;
        }
        return items.indexOf(t);
    }

    protected void removeAllItems() {
        // Detaches the remembered listeners from each item before dropping it, so removed items
        // stop reporting to them.
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            BuildConfigBase oldMedia = (BuildConfigBase) iterator.next();
            for (PropertyChangeListener l : propertyChangeListeners) {
                oldMedia.removePropertyChangeListener(l);
            }
            iterator.remove();
        }
    }

    protected void printItemList(PrintWriter w, ProjectContext context, ReportOptions printOptions,
                              Class<? extends AbstractStep> sp, ItemListRenderer itemRenderer, String emptyMessage) {
        TableWriter.writeHeader(w, context.getStepRegistry().getTitle(sp));
        TableWriter.startContent(w);
        // An empty list still produces one row holding the message in parentheses.
        if (items.isEmpty()) {
            TableWriter.startRow(w, (String) null, (Icon) null);
            w.print("(" + emptyMessage + ")");
            TableWriter.endRow(w);
        } else {
            // The renderer is set up for each item by calling it on a throwaway JList, and its
            // getIcon is read afterwards for that item's row.
            JList list = new JList();
            for (BuildConfigBase item : items) {
                itemRenderer.getListCellRendererComponent(list, item, 0, false, false);
                String addText = null;
                if (printOptions.showIds()) {
                    addText = " <font color=\"#888888\">[ID " + item.getDisplayedId() + "]</font>";
                }
                TableWriter.startRow(w, item.getName(false), itemRenderer.getIcon(), addText);
                item.writeSummary(w, context);
                TableWriter.endRow(w);
            }
        }
        TableWriter.endContent(w);
        TableWriter.writeFooter(w);
    }

}
