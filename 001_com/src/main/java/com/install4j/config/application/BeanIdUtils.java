package com.install4j.config.application;

import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * IDs of bean configurations when beans move between projects.
 */
public class BeanIdUtils {

    /**
     * Copies of the beans, owned by the given project. The copies keep their IDs.
     */
    public static List<BeanConfig> copyBeans(List<BeanConfig> beans, ProjectFile projectFile) {
        List<BeanConfig> result = new ArrayList<>();
        for (BeanConfig bean : beans) {
            BeanConfig copy = bean.copy();
            copy.setRoot(projectFile, false);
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
     * The ID among the beans that equals the given one, or null if none does.
     */
    public static String mapId(String id, List<BeanConfig> beans) {
        BeanConfig found = BeanConfig.find(new BeanConfig.IdFilter(id), beans);
        return found == null ? null : found.getId();
    }

    /**
     * Gives each bean a new ID from its project.
     */
    public static void updateIds(List<BeanConfig> beans) {
        for (BeanConfig bean : beans) {
            if (bean.getConfig() != null) {
                bean.assignId(String.valueOf(bean.getConfig().getExitCode()));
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
