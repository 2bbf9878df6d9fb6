/*
 * Copies beans into a project with fresh IDs and records each copy's former ID in a weak map, so
 * that mapId can later turn a reference to an original into the copy's ID. updateIds and
 * migrateIds reassign IDs in place, either from the project or from a given mapping.
 */
package com.install4j.config.application;

import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * IDs of bean configurations when beans move between projects.
 */
public class BeanIdUtils {

    /**
     * The ID that the original of each copy had, for mapId.
     */
    private static final Map<BeanConfig, String> originalIds = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Copies of the beans, owned by the given project, each with a new ID of that project, so that
     * they share no ID with the beans that the project has already.
     */
    public static List<BeanConfig> copyBeans(List<BeanConfig> beans, ProjectFile projectFile) {
        List<BeanConfig> result = new ArrayList<>();
        for (BeanConfig bean : beans) {
            BeanConfig copy = bean.copy();
            // The root is set before nextId so that the new ID comes from the target project; the
            // ID recorded just before is still the original's, because copy keeps it.
            copy.setRoot(projectFile, false);
            originalIds.put(copy, copy.getId());
            copy.assignId(copy.nextId());
            result.add(copy);
        }
        return result;
    }

    /**
     * Adds copies of the beans, owned by the given project, to the result.
     */
    public static void collectIds(List<BeanConfig> beans, List<BeanConfig> result, ProjectFile projectFile) {
        result.addAll(copyBeans(beans, projectFile));
    }

    /**
     * The ID of the copy among the beans whose original had the given ID, or null if there is none.
     */
    public static String mapId(String id, List<BeanConfig> beans) {
        for (BeanConfig bean : beans) {
            // The first copy in list order whose recorded original ID matches wins; beans not made
            // by copyBeans have no entry and never match.
            if (id.equals(originalIds.get(bean))) {
                return bean.getId();
            }
        }
        return null;
    }

    /**
     * Gives each bean a new ID from its project.
     */
    public static void updateIds(List<BeanConfig> beans) {
        for (BeanConfig bean : beans) {
            // Beans without a project keep their ID, since nextId would give them an empty one.
            if (bean.getConfig() != null) {
                bean.assignId(bean.nextId());
            }
        }
    }

    /**
     * Replaces IDs that the map contains by their mapped value.
     */
    public static void migrateIds(Map<String, String> ids, List<BeanConfig> beans) {
        for (BeanConfig bean : beans) {
            String newId = ids.get(bean.getId());
            if (newId != null) {
                bean.assignId(newId);
            }
        }
    }
}
