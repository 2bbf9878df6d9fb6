/*
 * Generic list of name/value items persisted as a wrapper element with one child per item;
 * subclasses supply both tag names and a factory for new items. Lookups scan the list in order and
 * return the first item whose name matches. getOrCreateItem and putValue reuse an existing item,
 * so adding through them never creates a second item with the same name, while readXml adds items
 * just as they appear. setValue with null removes the name and otherwise creates or updates it.
 */
package com.install4j.b.b.settings;

import com.welneria.internal.gui.model.NameValueItem;
import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XsdComplexType
public abstract class ItemList<T extends ConfigSection & NameValueItem> extends ConfigSection {
    private List<T> items = new ArrayList<>();

    public ItemList(ProjectFile config) {
        super(config);
    }

    protected abstract String getTagName();

    protected abstract String getChildTagName();

    protected abstract T createItem();

    public List<T> getItems() {
        return items;
    }

    @Nullable
    public T findItem(String name) {
        // Objects.equals lets a null name match an item whose name is null.
        return items.stream().filter(item -> Objects.equals(item.getName(), name)).findFirst().orElse(null);
    }

    @Nullable
    public String findValue(String name) {
        T item = findItem(name);
        return item != null ? item.getValue() : null;
    }

    public void removeItem(String name) {
        // Removes every item with that name, not just the first one findItem would return.
        items.removeIf(item -> item.getName().equals(name));
    }

    public T getOrCreateItem(String name) {
        T item = findItem(name);
        if (item == null) {
            item = createItem();
            item.setName(name);
            items.add(item);
        }
        return item;
    }

    /**
     * Example: setValue("a", null) removes all items named "a"; setValue("a", "1") updates the
     * first "a" or appends a new one.
     */
    public void setValue(@NotNull String name, @Nullable String value) {
        if (value == null) {
            removeItem(name);
        } else {
            putValue(name, value);
        }
    }

    public void putValue(@NotNull String name, @NotNull String value) {
        T item = getOrCreateItem(name);
        item.setValue(value);
    }

    @Override
    public void writeXml(Element parent) {
        Element e = new Element(getTagName());
        for (T item : items) {
            item.writeXml(e);
        }
        appendElement(e, parent);
    }

    @Override
    public void readXml(Element project) {
        // Clearing first makes reading replace the list; children with any other tag name are
        // ignored.
        items.clear();
        Element listElement = project.getChild(getTagName());
        if (listElement != null) {
            for (Element e : ((List<Element>) listElement.getChildren(getChildTagName()))) {
                T item = createItem();
                item.readXml(e);
                items.add(item);
            }
        }
    }
}
