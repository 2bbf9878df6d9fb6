/*
 * Holds class sources in the order they were added and runs lookups across all of them. findClass
 * returns the first source's hit, findClasses collects every entry a filter accepts, and buildTree
 * lets each source add its classes to a Swing tree. Adding or removing a source notifies all
 * listeners with an event that asks for a tree rebuild.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.util.CancelIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * Ordered class sources that are searched together. Listeners hear of added and removed sources.
 * Closing the class path closes its sources.
 */
public class ClassPath implements ClassSourceSink, AutoCloseable {
    private final List<AbstractClassSource> sources = new ArrayList<>();
    private final List<ClassPathListener> listeners = new ArrayList<>();

    @Override
    public void add(AbstractClassSource source) {
        // No duplicate check is made, so the same source can be added twice.
        sources.add(source);
        fireChanged();
    }

    public void remove(AbstractClassSource source) {
        sources.remove(source);
        // Listeners are told even when the source was not in the list.
        fireChanged();
    }

    public List<AbstractClassSource> getClasses() {
        // Returns the live list, not a copy, so changes made through it reach no listener.
        return sources;
    }

    /**
     * Closes all class sources.
     */
    @Override
    public void close() {
        for (AbstractClassSource source : sources) {
            source.close();
        }
    }

    public void addListener(ClassPathListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ClassPathListener listener) {
        listeners.remove(listener);
    }

    private void fireChanged() {
        ClassPathChangeEvent event = new ClassPathChangeEvent(true);
        // Iterating a copy lets a listener add or remove listeners during the callback without a
        // ConcurrentModificationException.
        for (ClassPathListener listener : new ArrayList<>(listeners)) {
            listener.onEntryChanged(event);
        }
    }

    /**
     * Entries of all sources that the filter includes, in class path order. Entries that the
     * filter cannot read are left out.
     */
    public ClassEntry[] findClasses(ClassFilter filter, CancelIndicator cancelIndicator) {
        List<ClassEntry> result = new ArrayList<>();
        for (AbstractClassSource source : sources) {
            Iterator<ClassEntry> it = source.listClasses(filter.isClassesOnly());
            while (it.hasNext()) {
                // Cancellation is checked before each entry, and the caller then gets the entries
                // matched so far.
                if (cancelIndicator != null && cancelIndicator.isCanceled()) {
                    return result.toArray(new ClassEntry[0]);
                }
                ClassEntry entry = it.next();
                try {
                    if (filter.isIncluded(entry)) {
                        result.add(entry);
                    }
                } catch (IOException e) {
                    // unreadable entry
                }
            }
        }
        return result.toArray(new ClassEntry[0]);
    }

    public ClassEntry findClass(String className) {
        for (AbstractClassSource source : sources) {
            // Earlier sources shadow later ones that hold the same class name.
            ClassEntry entry = source.findClass(className);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds the classes of all sources to the tree; with rebuild, the tree is emptied first.
     */
    public void buildTree(DefaultTreeModel model, boolean rebuild, CancelIndicator cancelIndicator) {
        if (rebuild) {
            ((ClassTreeNode)model.getRoot()).removeAllChildren();
            model.reload();
        }
        for (AbstractClassSource source : sources) {
            source.populateTree(model, false, cancelIndicator);
        }
    }
}
