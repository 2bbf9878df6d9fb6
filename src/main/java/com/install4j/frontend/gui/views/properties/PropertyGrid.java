/*
 * Shows the properties of one bean as a two-column table of names and values, and reads and writes
 * them through Property objects. A property whose name has an entry in the bean's text overrides
 * shows and stores that text; otherwise it shows and sets its typed value. Cell edits arrive in
 * GridModel.setValueAt, and editingStopped compares the value before and after to register an undo
 * edit with the project context. As a StepContext, the grid hands its owner window and project
 * context to the icon and file content cell editors.
 */
package com.install4j.frontend.gui.views.properties;

import com.install4j.api.beans.ScriptProperty;
import com.install4j.c.d.e.j.iconeditor.IconCellEditor;
import com.install4j.c.d.e.j.localizedfile.FileContentCellEditor;
import com.install4j.config.application.BeanConfig;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.icon.IconSettings;
import com.install4j.ide.gui.config.editors.ContentTypeContext;
import com.install4j.ide.gui.config.steps.StepContext;
import com.install4j.undo.PropertyValueChange;
import com.jidesoft.grid.Property;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.awt.Window;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Grid of the properties of a bean, with their names and values. A property is edited as a value
 * of its type, or as text that the bean keeps among its text overrides (it may hold variables).
 * Icons and file contents are edited in the dialogs of their cell editors, for which the grid is
 * the host; a value edited in the grid can be undone.
 */
public class PropertyGrid extends JTable implements StepContext {
    public enum Mode {
        VALUE, TEXT;

        public Mode getOpposite() {
            return this == VALUE ? TEXT : VALUE;
        }
    }

    private final BeanConfig<?> config;
    private final List<Property> properties;
    /**
     * Null for grids made with the one-argument constructor; editingStopped then registers no undo
     * edit.
     */
    private final ProjectContext context;
    private final ViewSelectorItem step;

    /**
     * The properties of the bean's runtime bean, without a window to edit them in.
     */
    public PropertyGrid(BeanConfig<?> config) {
        this(config, beanProperties(config), null, null);
    }

    /**
     * The given rows of the bean, edited in the step of the project window.
     */
    public PropertyGrid(BeanConfig<?> config, List<Property> properties, ProjectContext context, ViewSelectorItem step) {
        this.config = config;
        this.properties = properties;
        this.context = context;
        this.step = step;
        setModel(new GridModel());
    }

    private static List<Property> beanProperties(BeanConfig<?> config) {
        // Collects only properties with both a getter and a setter, in the order of the bean
        // info's descriptors. Each Property reads and writes the runtime bean that
        // getOrInstantiateBean returns at the moment of the call, and wraps reflection failures in
        // an IllegalStateException.
        List<Property> properties = new ArrayList<>();
        for (PropertyDescriptor descriptor : config.getBeanInfo().getPropertyDescriptors()) {
            if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                properties.add(new Property(descriptor.getName(), descriptor.getShortDescription(), descriptor.getPropertyType()) {
                    @Override
                    public Object getValue() {
                        try {
                            return descriptor.getReadMethod().invoke(config.getOrInstantiateBean());
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override
                    public void setValue(Object value) {
                        try {
                            descriptor.getWriteMethod().invoke(config.getOrInstantiateBean(), value);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
        return properties;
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
        // Matching is by name, so a Property from another grid finds its counterpart here; if none
        // matches, the given property itself is returned.
        return properties.stream().filter(p -> p.getName().equals(property.getName())).findFirst().orElse(property);
    }

    /**
     * The text overrides of the bean, by property name.
     */
    public Map<String, String> getTextMap(Property property) {
        // All properties share this one map and are told apart only by their names as keys, so the
        // argument is not needed to find it.
        return config.getTextOverrides();
    }

    /**
     * Edits the property as a value, which drops its text, or as text, which starts from its value.
     */
    public void setMode(Mode mode, Property property) {
        // putIfAbsent keeps text that is already stored, so switching to text twice does not
        // overwrite it; the first switch seeds the text from the value, for example 8 becomes "8".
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
        // Setting the current value again passes it through Property.setValue before the text is
        // dropped; after that the value column shows the typed value.
        property.setValue(property.getValue());
        getTextMap(property).remove(property.getName());
        updateProperty(property);
    }

    /**
     * Shows the property's value again.
     */
    public void updateProperty(Property property) {
        int row = getRowIndex(property);
        ((AbstractTableModel)getModel()).fireTableRowsUpdated(row, row);
    }

    @Override
    public Property getProperty(int row) {
        return properties.get(row);
    }

    /**
     * The icon settings of the row being edited.
     */
    @Override
    public IconSettings getIconSettings() {
        // Meaningful only while an IconSettings row is being edited, since it casts that row's
        // value.
        return (IconSettings)getProperty(getEditingRow()).getValue();
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Property property = getProperty(row);
        Class<?> type = property.getType();
        // The checks run in this order, so an IconSettings property gets the icon editor even if
        // it also has a content type context. The first four branches create a new editor on each
        // call. Any other property gets JTable's default editor for the column class, which this
        // model leaves at Object.
        if (type == IconSettings.class) {
            return new IconCellEditor(this);
        } else if (property.getEditorContext() instanceof ContentTypeContext) {
            return new FileContentCellEditor(this);
        } else if (type != null && type.isEnum()) {
            return new DefaultCellEditor(new JComboBox<>(type.getEnumConstants()));
        } else if (type == Boolean.class || type == boolean.class) {
            return new DefaultCellEditor(new JCheckBox());
        }
        return super.getCellEditor(row, column);
    }

    /**
     * A value edited in a cell is recorded in the project window's undo history.
     */
    @Override
    public void editingStopped(ChangeEvent e) {
        // The row must be read before super.editingStopped, which removes the editor and resets
        // the editing row to -1.
        int row = getEditingRow();
        Property property = getProperty(row);
        // In text mode setValueAt changes only the text overrides, so the value read before and
        // after is the same and no undo edit is registered.
        Object oldValue = property.getValue();
        super.editingStopped(e);
        Object newValue = property.getValue();
        if (context != null && !Objects.equals(oldValue, newValue)) {
            // The edit also gets the project's modified state at this moment, through isEditing,
            // so that undo can restore it.
            context.getUndoManager().registerEdit(new PropertyValueChange(property, oldValue, newValue, this, property.getDisplayName(),
                    ViewActivator.forViewSelectorItem(step, context), context, context.isEditing()));
        }
    }

    @Override
    public Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    @Override
    public ProjectContext getFrame() {
        return context;
    }

    @Override
    public JComponent createComponent(JTextField textField) {
        return context.createComponent(textField);
    }

    @Override
    public JComponent createComponent(JTextField textField, boolean compile) {
        return context.createComponent(textField, compile);
    }

    @Override
    public void modified() {
        context.setModified(true);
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
                return property.getDisplayName();
            }
            // Column 1 prefers the text override; without one, a ScriptProperty is shown in its
            // string form and any other value as the object itself.
            String text = getTextMap(property).get(property.getName());
            return text != null ? text : property.getType() == ScriptProperty.class ? String.valueOf(property.getValue()) : property.getValue();
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Property" : "Value";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Property property = properties.get(rowIndex);
            // In text mode the edit only replaces the stored text and the bean is not written.
            // Otherwise a String typed for a ScriptProperty is wrapped, and assignProperty writes
            // the value and refreshes the row.
            if (getTextMap(property).containsKey(property.getName())) {
                getTextMap(property).put(property.getName(), String.valueOf(value));
                updateProperty(property);
                return;
            }
            property.setValue(property.getType() == ScriptProperty.class && value instanceof String text ? new ScriptProperty(text) : value);
            assignProperty(property);
        }
    }
}
