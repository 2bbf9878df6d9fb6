package com.install4j.frontend.gui.views.properties;

import com.install4j.config.application.BeanConfig;
import com.jidesoft.grid.Property;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Grid of the properties of a bean, with their names and values. A property is edited as a value
 * of its type, or as text that the bean keeps among its text overrides (it may hold variables).
 */
public class PropertyGrid extends JTable {
    public enum Mode {
        VALUE, TEXT;

        public Mode getOpposite() {
            return this == VALUE ? TEXT : VALUE;
        }
    }

    private final BeanConfig<?> config;
    private final List<Property> properties = new ArrayList<>();
    private final List<PropertyDescriptor> descriptors = new ArrayList<>();

    public PropertyGrid(BeanConfig<?> config) {
        this.config = config;
        BeanInfo beanInfo = config.getBeanInfo();
        for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
            if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                descriptors.add(descriptor);
                Property property = new Property(descriptor.getName(), descriptor.getShortDescription(), descriptor.getPropertyType());
                property.setValue(readValue(descriptor));
                properties.add(property);
            }
        }
        setModel(new GridModel());
    }

    /**
     * The grid ends the editing of its cells itself.
     */
    public PropertyGrid getEditorHandler() {
        return this;
    }

    public void stopEditing() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
    }

    public int getRowIndex(Property property) {
        return properties.indexOf(property);
    }

    /**
     * The property of this grid with the name of the given one.
     */
    public Property findProperty(Property property) {
        return properties.stream().filter(p -> p.getName().equals(property.getName())).findFirst().orElse(property);
    }

    /**
     * The text overrides of the bean, by property name.
     */
    public Map<String, String> getTextMap(Property property) {
        return config.getTextOverrides();
    }

    /**
     * Edits the property as a value, which drops its text, or as text, which starts from its value.
     */
    public void setMode(Mode mode, Property property) {
        if (mode == Mode.VALUE) {
            getTextMap(property).remove(property.getName());
        } else {
            getTextMap(property).putIfAbsent(property.getName(), String.valueOf(property.getValue()));
        }
        updateProperty(property);
    }

    /**
     * Writes the value of the property into the bean; the property is then edited as a value.
     */
    public void assignProperty(Property property) {
        int row = getRowIndex(property);
        try {
            descriptors.get(row).getWriteMethod().invoke(config.getOrInstantiateBean(), property.getValue());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        getTextMap(property).remove(property.getName());
        updateProperty(property);
    }

    /**
     * Reads the property from the bean again and shows it.
     */
    public void updateProperty(Property property) {
        int row = getRowIndex(property);
        property.setValue(readValue(descriptors.get(row)));
        ((AbstractTableModel)getModel()).fireTableRowsUpdated(row, row);
    }

    private Object readValue(PropertyDescriptor descriptor) {
        try {
            return descriptor.getReadMethod().invoke(config.getOrInstantiateBean());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private class GridModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return properties.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Property property = properties.get(rowIndex);
            if (columnIndex == 0) {
                return property.getName();
            }
            String text = getTextMap(property).get(property.getName());
            return text != null ? text : property.getValue();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Property property = properties.get(rowIndex);
            property.setValue(value);
            assignProperty(property);
        }
    }
}
