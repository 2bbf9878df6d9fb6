/*
 * Pairs a bean info with the class name it was registered under and derives catalog labels from
 * them: a display name, a category label and the markdown file the bean is documented in. Display
 * data comes from the bean descriptor, while the category and the file are worked out only from
 * the package part of the stored class name.
 */
package com.install4j.beancatalog;

import com.welneria.internal.util.BeanDescriptorUtil;
import com.install4j.api.beaninfo.Install4JBeanInfo;

import java.beans.BeanDescriptor;

final class BeanInfoWrapper {

    private final Install4JBeanInfo beanInfo;
    /**
     * Fully qualified name; only its package part is used, by the category and doc file lookups.
     */
    private final String className;

    BeanInfoWrapper(Install4JBeanInfo beanInfo, String className) {
        this.beanInfo = beanInfo;
        this.className = className;
    }

    Install4JBeanInfo getBeanInfo() {
        return beanInfo;
    }

    BeanDescriptor getBeanDescriptor() {
        return beanInfo.getBeanDescriptor();
    }

    Class<?> getBeanClass() {
        return getBeanDescriptor().getBeanClass();
    }

    String getClassName() {
        return className;
    }

    /**
     * Falls back to the bean class's simple name when the descriptor reports no display name.
     */
    String getDisplayName() {
        String displayName = getBeanDescriptor().getDisplayName();
        if (displayName != null) {
            return displayName;
        }
        return getBeanClass().getSimpleName();
    }

    String getLowerDisplayName() {
        // Lower-cased with the default locale.
        return getDisplayName().toLowerCase();
    }

    <T> T getBeanProperty(String property, Class<T> expectedClass) {
        return BeanDescriptorUtil.getValue(getBeanDescriptor(), property, null, expectedClass);
    }

    String getCategoryName() {
        String packageName = getPackageName();
        // A prefix test, so beans in any actions sub-package are labelled "action"; the remaining
        // packages must match exactly, so a bean in a sub-package of the screens package falls to
        // "other".
        if (packageName.startsWith("com.install4j.runtime.beans.actions")) {
            return "action";
        }
        return switch (packageName) {
            case "com.install4j.runtime.beans.groups" -> "group";
            case "com.install4j.runtime.beans.applications" -> "application";
            case "com.install4j.runtime.beans.screens" -> "screen";
            case "com.install4j.runtime.beans.formcomponents" -> "form component";
            case "com.install4j.runtime.beans.styles" -> "screen style";
            case "com.install4j.runtime.beans.widgets" -> "widget style";
            default -> "other";
        };
    }

    String getDocFileName() {
        String packageName = getPackageName();
        switch (packageName) {
            case "com.install4j.runtime.beans.groups":
                return "groups.md";
            case "com.install4j.runtime.beans.applications":
                return "applications.md";
            case "com.install4j.runtime.beans.screens":
                return "screens.md";
            case "com.install4j.runtime.beans.formcomponents":
                // Form components get one file per bean category, e.g. category "Text & Labels"
                // becomes form-components-text-labels.md.
                return "form-components-" + toFileSlug(BeanDescriptorUtil.getValue(getBeanDescriptor(), "beanCategory", null, String.class)) + ".md";
            case "com.install4j.runtime.beans.styles":
                return "screen-styles.md";
            case "com.install4j.runtime.beans.widgets":
                return "widget-styles.md";
            // The actions package itself is matched here because the prefix test below needs a
            // further dot after it.
            case "com.install4j.runtime.beans.actions":
                return "actions-top-level.md";
        }
        if (packageName.startsWith("com.install4j.runtime.beans.actions.")) {
            // e.g. package com.install4j.runtime.beans.actions.misc.foo leaves "misc.foo" here,
            // trimmed below to "misc", giving actions-misc.md.
            String subPackage = packageName.substring("com.install4j.runtime.beans.actions.".length());
            int dotIndex = subPackage.indexOf('.');
            // Only the first sub-package segment is kept, so nested packages share their parent's
            // file.
            if (dotIndex > 0) {
                subPackage = subPackage.substring(0, dotIndex);
            }
            return "actions-" + subPackage + ".md";
        }
        return "other.md";
    }

    private static String toFileSlug(String category) {
        // Null, blank or all-punctuation categories map to "other".
        if (category == null || category.isBlank()) {
            return "other";
        }
        // Runs of non-alphanumeric characters become one hyphen and a hyphen at either end is
        // dropped, e.g. "  Text & Labels " gives "-text-labels-" and then "text-labels".
        String s = category.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return s.isEmpty() ? "other" : s;
    }

    private String getPackageName() {
        // A class name with no dot yields an empty package, which maps to "other" and "other.md".
        int lastDotIndex = className.lastIndexOf('.');
        return lastDotIndex < 0 ? "" : className.substring(0, lastDotIndex);
    }

}
