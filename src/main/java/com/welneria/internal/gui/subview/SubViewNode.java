/*
 * Tree item that pairs a title and a view class with a factory; the class is known up front, while
 * the sub-view itself is built only when getSubView first asks the factory, which then returns the
 * same instance on every later call.
 */
package com.welneria.internal.gui.subview;

import com.welneria.internal.gui.view.ViewSelectorItem;

/**
 * Item of the view tree that stands for a sub-view of the given class, created by its factory.
 */
public class SubViewNode<T> implements ViewSelectorItem {
    private final String title;
    private final Class<?> viewClass;
    private final SubViewFactory<? extends T> factory;

    public SubViewNode(String title, Class<?> viewClass, SubViewFactory<? extends T> factory) {
        this.title = title;
        this.viewClass = viewClass;
        this.factory = factory;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Class<?> getViewClass() {
        return viewClass;
    }

    public T getSubView() {
        // Delegates to the factory, so the first call may build the view.
        return factory.getInstance();
    }
}
