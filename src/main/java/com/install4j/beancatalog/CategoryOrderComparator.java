/*
 * Orders property-grid rows first by category, then within a category by sort key and display
 * name. Categories are ranked against three lists in turn (a fixed default list, the bean's own
 * categorySortOrder descriptor value and the shared CategoryUtil order), the first list that
 * separates two categories decides, and the category names themselves break any remaining tie.
 * Sort keys come from the property itself when it is a SortablePropertyBase, otherwise from the
 * matching descriptor in the map passed at construction.
 */
package com.install4j.beancatalog;

import com.welneria.internal.util.BeanDescriptorUtil;
import com.install4j.runtime.beans.common.CategoryUtil;
import com.jidesoft.grid.Property;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CategoryOrderComparator implements Comparator {

    /**
     * Consulted before the bean's own order, so these categories keep their relative place
     * whatever the bean lists.
     */
    private static final List DEFAULT_CATEGORY_ORDER = Arrays.asList("Error Handling", "Control Flow", "GUI Options", "Privileges", "Screen Activation");

    private List<String> categorySortOrder;
    private boolean otherCategoriesAtBottom;
    private Map<String, PropertyDescriptor> propertyDescriptors;

    public CategoryOrderComparator(BeanInfo beanInfo, Map<String, PropertyDescriptor> propertyDescriptors) {
        // An empty array is passed as the fallback, so a bean without this value contributes a
        // list that matches nothing.
        categorySortOrder = Arrays.asList(BeanDescriptorUtil.getValue(beanInfo.getBeanDescriptor(), "categorySortOrder", new String[0], String[].class));
        // Applies to all three ranking lists, not only the bean's own.
        otherCategoriesAtBottom = BeanDescriptorUtil.getBoolean(beanInfo.getBeanDescriptor(), "categorySortOrderOtherAtBottom", false);
        this.propertyDescriptors = propertyDescriptors;
    }

    public int compareProperties(Property property1, Property property2) {
        String category1 = property1.getCategory();
        String category2 = property2.getCategory();

        int defaultOrder = compareByIndex(DEFAULT_CATEGORY_ORDER, category1, category2);
        if (defaultOrder != 0) {
            return defaultOrder;
        }

        // e.g. two categories both missing from the default list both get index -1 there, giving
        // 0, so this list is tried next.
        int beanOrder = compareByIndex(this.categorySortOrder, category1, category2);
        if (beanOrder != 0) {
            return beanOrder;
        }

        int sharedOrder = compareByIndex(CategoryUtil.SORT_ORDER, category1, category2);
        if (sharedOrder != 0) {
            return sharedOrder;
        }

        // Reached when no list separates the categories, including when they are the same; equal
        // names fall through to the per-property ordering.
        int categoryNameCompare = category1.compareTo(category2);
        if (categoryNameCompare != 0) {
            return categoryNameCompare;
        }

        Integer sortKey1 = getSortKey(property1);
        Integer sortKey2 = getSortKey(property2);

        // Properties with a sort key come before those without; sort keys order the keyed ones and
        // display names order the rest.
        if (sortKey1 != null && sortKey2 != null) {
            return sortKey1.compareTo(sortKey2);
        }
        if (sortKey1 != null || sortKey2 != null) {
            return sortKey1 != null ? -1 : 1;
        }
        return property1.getDisplayName().compareTo(property2.getDisplayName());
    }

    private int compareByIndex(List categorySortOrder, String category1, String category2) {
        // The parameter shadows the field of the same name; positions come from indexOf, and two
        // unlisted categories both get -1 and compare equal.
        int index1 = categorySortOrder.indexOf(category1);
        int index2 = categorySortOrder.indexOf(category2);
        // unlisted categories (index -1) go after the listed ones
        if (otherCategoriesAtBottom && (index1 == -1 || index2 == -1)) {
            // e.g. index1 = -1 and index2 = 3 returns 4, so the unlisted category1 sorts after the
            // listed one.
            return index2 - index1;
        }
        return index1 - index2;
    }

    private Integer getSortKey(Property property) {
        // Rows built from SortablePropertyBase carry their own key; other rows look it up by name
        // in the descriptor map.
        if (property instanceof SortablePropertyBase) {
            return ((SortablePropertyBase) property).getSortKey();
        }
        return lookupSortKey(property);
    }

    private Integer lookupSortKey(Property property) {
        // Null is passed as the fallback, so a property without a sortKey value counts as unkeyed.
        return BeanDescriptorUtil.getValue(DescriptorLookup.findDescriptor(property.getName(), propertyDescriptors), "sortKey", null, Integer.class);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: both arguments must be Property instances or the cast throws
        // ClassCastException.
        return compareProperties((Property) o1, (Property) o2);
    }
}
