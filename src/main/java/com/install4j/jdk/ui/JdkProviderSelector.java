/*
 * Undoable combo box whose items are the JdkProvider instances registered at construction, shown
 * by display name. findProvider maps a configured id back to one of these items. For an unknown id
 * it reports the id and adds a PlaceholderProvider, so the id is kept in the selection.
 */
package com.install4j.jdk.ui;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.UndoableComboBox;
import com.install4j.jdk.JdkProviderRegistry;
import com.install4j.jdk.spi.JdkProvider;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo box of the installed JDK providers, showing their display names.
 */
public class JdkProviderSelector extends UndoableComboBox<JdkProvider> {

    public JdkProviderSelector(ViewSelectorItem part, BindingContext bindingContext) {
        // The provider list is read only once, here; messages from loading are printed to standard
        // error.
        super(JdkProviderRegistry.getProviders(System.err::println).toArray(new JdkProvider[0]), part, bindingContext);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Values that are not providers, such as null, are rendered unchanged.
                return super.getListCellRendererComponent(list, value instanceof JdkProvider provider ? provider.getDisplayName() : value, index, isSelected, cellHasFocus);
            }
        });
    }

    public JdkProvider getSelectedProvider() {
        return getSelectedValue();
    }

    /**
     * The listed provider with the id, or a placeholder that is added to the list if there is none.
     */
    public JdkProvider findProvider(String id, Consumer<String> errorHandler) {
        for (int i = 0; i < getItemCount(); i++) {
            // Ids are compared ignoring case. After a miss the placeholder is an item, so asking
            // for the same id again returns it without a second error.
            if (getItemAt(i).getId().equalsIgnoreCase(id)) {
                return getItemAt(i);
            }
        }
        errorHandler.accept("No JDK provider with ID \"" + id + "\"");
        JdkProvider placeholder = new PlaceholderProvider(id);
        addItem(placeholder);
        return placeholder;
    }
}
