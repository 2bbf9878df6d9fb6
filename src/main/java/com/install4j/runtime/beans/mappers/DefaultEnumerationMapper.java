/*
 * Builds a list of map entries, one per enum constant. Each entry is labeled with the constant's
 * name and holds the constant itself as its value.
 */
package com.install4j.runtime.beans.mappers;

import com.install4j.api.beaninfo.EnumerationMapEntry;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The values of an enum type as entries named by their constant names.
 */
public class DefaultEnumerationMapper {
    private final List<EnumerationMapEntry> entries = new ArrayList<>();

    /**
     * @param values the constants to offer, or null for all constants of the type
     * @throws IllegalArgumentException if the type is not an enum
     */
    public DefaultEnumerationMapper(Class<?> type, @Nullable Enum<?>[] values) {
        // Checked first because getEnumConstants returns null for a type that is not an enum, so
        // the loop below never sees null from it.
        if (!type.isEnum()) {
            throw new IllegalArgumentException(type.getName() + " is not an enum");
        }
        // Keeps the order of the given array, or declaration order when all constants are used.
        for (Object constant : values != null ? values : type.getEnumConstants()) {
            entries.add(new EnumerationMapEntry(((Enum<?>)constant).name(), constant));
        }
    }

    public EnumerationMapEntry[] getEnumerationMapEntries() {
        return entries.toArray(new EnumerationMapEntry[0]);
    }
}
