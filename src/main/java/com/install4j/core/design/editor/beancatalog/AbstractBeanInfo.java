/*
 * Builds the design-time property grid rows for one bean configuration. initBean must run first,
 * because getProperties and createProperties read the stored configuration. getProperties collects
 * rows through the overridable createProperties and sorts them using the descriptors of the bean's
 * BeanInfo. Each bean row reads and writes its property by reflection on the runtime bean held by
 * the configuration. Editor contexts and property converters are kept in maps, by key and by
 * property name, for the grid editors to look up.
 */
package com.install4j.core.design.editor.beancatalog;

import com.welneria.internal.gui.propertygrid.SubcategoryProperty;
import com.welneria.internal.util.BeanDescriptorUtil;
import com.install4j.api.beans.ScriptProperty;
import com.install4j.beancatalog.CategoryOrderComparator;
import com.install4j.beancatalog.ScriptPropertyItem;
import com.install4j.beancatalog.SortablePropertyBase;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanHolder;
import com.install4j.config.application.BeanType;
import com.install4j.runtime.beans.common.CategoryUtil;
import com.install4j.runtime.beans.mappers.MapPropertyConverter;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Design-time bean info of a bean configuration: builds the property grid rows of the bean, that
 * is its condition, the properties of its runtime bean and what subclasses add, sorted by
 * category.
 */
public abstract class AbstractBeanInfo {
    public static final String DEFAULT_ENUM_CONTEXT = "defaultEnumContext";
    public static final String FORM_COMPONENTS_CONTEXT = "formComponents";
    private static final String CONDITION_KEY = "__install4j$condition";

    private final BeanInfoContext infoContext;
    /**
     * Keyed by property name; it is filled only through addPropertyConverter.
     */
    private final Map<String, MapPropertyConverter> propertyConverters = new HashMap<>();
    /**
     * Keyed by context name. The default enum context is present from construction on; the form
     * components context appears only after addFormComponentCustomizer.
     */
    private final Map<String, EditorContext> editorContexts = new HashMap<>();
    /**
     * Null until initBean runs.
     */
    private BeanConfig beanConfig;

    protected AbstractBeanInfo(BeanInfoContext infoContext) {
        this.infoContext = infoContext;
        editorContexts.put(DEFAULT_ENUM_CONTEXT, new EditorContext(DEFAULT_ENUM_CONTEXT));
    }

    public BeanInfoContext getInfoContext() {
        return infoContext;
    }

    public abstract ApplicationType getApplicationType();

    public abstract BeanType getConfigBeanType();

    /**
     * What happens to the bean when its condition is true, e.g. "is displayed".
     */
    protected abstract String getActivationDescription();

    /**
     * Hook for subclasses to check or narrow the configuration; whatever it returns is what
     * initBean stores.
     */
    protected BeanConfig castBeanConfig(BeanConfig beanConfig) {
        return beanConfig;
    }

    public void initBean(BeanConfig bean) {
        beanConfig = castBeanConfig(bean);
    }

    public BeanConfig getBeanConfig() {
        return beanConfig;
    }

    /**
     * Whether the navigation path leads to a property of this bean info; none does here.
     */
    public boolean navigateTo(List navigationPath) {
        return false;
    }

    /**
     * The grid rows of the bean, sorted by category and sort key.
     */
    public List<Property> getProperties() {
        List<Property> items = new ArrayList<>();
        createProperties(items);
        // Sorting needs the bean's BeanInfo. Without one, rows stay in the order createProperties
        // added them, with the condition row first.
        BeanInfo beanInfo = beanConfig.getBeanInfo();
        Map<String, PropertyDescriptor> descriptors = new LinkedHashMap<>();
        if (beanInfo != null) {
            // The LinkedHashMap keeps descriptor order for the comparator. A repeated name keeps
            // its first position but holds the later descriptor.
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                descriptors.put(pd.getName(), pd);
            }
            items.sort(new CategoryOrderComparator(beanInfo, descriptors));
        }
        return items;
    }

    /**
     * Adds the condition and the properties of the runtime bean.
     */
    protected void createProperties(List items) {
        // The condition row shows the configuration's condition from getCondition(false) and
        // writes edits back through setCondition; its default text is empty.
        Property condition = new ScriptPropertyItem(CONDITION_KEY) {
            @Override
            protected String getDefaultText() {
                return "";
            }

            @Override
            protected String getText() {
                return beanConfig.getCondition(false);
            }

            @Override
            protected void setText(String expression) {
                beanConfig.setCondition(expression);
            }
        };
        condition.setCategory("Control Flow");
        condition.setDisplayName("Condition expression");
        // With a display name "screen" and the activation text "is displayed", this reads "The
        // screen is displayed only if this expression is true."
        condition.setDescription("The " + getConfigBeanType().getDisplayName(false) + " " + getActivationDescription() + " only if this expression is true.");
        items.add(condition);
        // Bean rows follow the condition row. Subclasses that override this method and call it can
        // add their own rows before or after these.
        items.addAll(createBeanProperties(beanConfig));
    }

    protected boolean isHiddenProperty(PropertyDescriptor pd) {
        // Only properties that have both a getter and a setter get a row, which also means invoke
        // is never handed a null method.
        return pd.isHidden() || pd.getReadMethod() == null || pd.getWriteMethod() == null;
    }

    public List createBeanProperties(BeanHolder beanHolder) {
        return createBeanProperties(beanHolder.getBeanConfig());
    }

    private List<Property> createBeanProperties(BeanConfig config) {
        List<Property> properties = new ArrayList<>();
        BeanInfo beanInfo = config.getBeanInfo();
        // A configuration without BeanInfo yields no rows instead of an error.
        if (beanInfo == null) {
            return properties;
        }
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            if (!isHiddenProperty(pd)) {
                // The sort key comes from the descriptor's "sortKey" attribute as an Integer, or
                // null if the descriptor has none.
                SortablePropertyBase property = new SortablePropertyBase(pd.getName(), pd.getPropertyType(),
                        BeanDescriptorUtil.getValue(pd, "sortKey", null, Integer.class)) {
                    @Override
                    public void writeValue(Object value) {
                        // Each write and read goes to the bean returned by getOrInstantiateBean(),
                        // not to the configuration object itself.
                        invoke(pd.getWriteMethod(), config, value);
                    }

                    @Override
                    public Object readValue() {
                        return invoke(pd.getReadMethod(), config);
                    }

                    @Override
                    public Object defaultValue() {
                        // Bean rows report no default value.
                        return null;
                    }
                };
                property.setDisplayName(pd.getDisplayName());
                property.setDescription(pd.getShortDescription());
                // See getPropertyCategory: a category declared on the descriptor wins over the
                // row's own.
                property.setCategory(getPropertyCategory(pd, property));
                properties.add(property);
            }
        }
        return properties;
    }

    private static Object invoke(java.lang.reflect.Method method, BeanConfig config, Object... args) {
        try {
            // Both reflective failures become an unchecked IllegalStateException that wraps the
            // original exception. A failing getter or setter therefore surfaces as a runtime error
            // from the grid call.
            return method.invoke(config.getOrInstantiateBean(), args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The category declared by the descriptor, else the one of the property, else the default.
     */
    protected String getPropertyCategory(PropertyDescriptor pd, Property property) {
        // Example: a descriptor without "propertyCategory" and a row with an empty category end up
        // in CategoryUtil.CONFIGURATION. A blank string that is not empty, such as " ", is kept as
        // the category.
        String category = BeanDescriptorUtil.getValue(pd, "propertyCategory", null, String.class);
        if (category == null) {
            category = property.getCategory();
        }
        return category == null || category.isEmpty() ? CategoryUtil.CONFIGURATION : category;
    }

    protected PropertyDescriptor findPropertyDescriptor(String name, PropertyDescriptor[] propertyDescriptors) {
        // A linear scan by exact name; the first match wins, and null means no descriptor has that
        // name.
        for (PropertyDescriptor pd : propertyDescriptors) {
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        return null;
    }

    /**
     * The row below the subcategory that groups the properties of the category, added if missing.
     */
    protected Property getCategoryProperty(SubcategoryProperty subcategory, String category) {
        // Only Property children are compared by name, so repeated calls with the same category
        // reuse one row instead of adding another.
        for (Object child : subcategory.getChildren()) {
            if (child instanceof Property property && property.getName().equals(category)) {
                return property;
            }
        }
        SubcategoryProperty categoryProperty = new SubcategoryProperty(category);
        subcategory.addChild(categoryProperty);
        return categoryProperty;
    }

    /**
     * Creates a new context on each call, named by the enum's fully qualified class name.
     */
    protected EditorContext createEnumEditorContext(Class<? extends Enum<?>> enumClass) {
        return new EditorContext(enumClass.getName());
    }

    protected void addPropertyConverter(MapPropertyConverter converter) {
        // A second converter for the same property name replaces the first.
        propertyConverters.put(converter.getPropertyName(), converter);
    }

    public MapPropertyConverter getPropertyConverter(String propertyName) {
        return propertyConverters.get(propertyName);
    }

    /**
     * Registers the editor context of the form components that the bean holds.
     */
    protected void addFormComponentCustomizer() {
        // Calling this again replaces the entry with a new context of the same name.
        editorContexts.put(FORM_COMPONENTS_CONTEXT, new EditorContext(FORM_COMPONENTS_CONTEXT));
    }

    /**
     * The shared editor context registered under the key, or null.
     */
    public EditorContext getEditorContext(String key) {
        // Returns null for keys that were never registered, e.g. FORM_COMPONENTS_CONTEXT before
        // addFormComponentCustomizer has run.
        return editorContexts.get(key);
    }
}
