/*
 * Provides the template for building setup flows: subclasses supply screens, sequence-level
 * actions and whether to sort, and build and buildActions turn those hooks into fresh lists for
 * one project file. build fills its list through GuiUtil.run and then sorts it by ScreenSorter
 * keys when needsSorting is true. buildActions returns actions in the order addActions added them.
 */
package com.install4j.config.sequence;

import com.welneria.internal.gui.GuiUtil;
import com.install4j.api.beans.Bean;
import com.install4j.config.application.BeanConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.screens.ScreenSorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class SetupSequence {
    protected abstract void addScreens(ArrayList<BeanConfig> screens, ProjectFile projectFile);
    protected abstract void addActions(ArrayList<BeanConfig> actions, ProjectFile projectFile);
    protected abstract boolean needsSorting();

    public ArrayList<BeanConfig> build(ProjectFile projectFile) {
        ArrayList<BeanConfig> list = new ArrayList<>();
        GuiUtil.run(() -> addScreens(list, projectFile));
        if (needsSorting()) {
            sortScreens(list);
        }
        return list;
    }

    private void sortScreens(ArrayList<BeanConfig> screens) {
        screens.sort(new Comparator<BeanConfig>() {
            public int compareEntries(BeanConfig first, BeanConfig second) {
                return this.sortKey(first).compareTo(this.sortKey(second));
            }

            // If getOrInstantiateBean yields no bean, the config gets key 0 and sorts beside other
            // key-0 screens; ties keep their add order because List.sort is stable.
            public Integer sortKey(BeanConfig config) {
                Bean bean = config.getOrInstantiateBean();
                if (bean != null) {
                    return ScreenSorter.getSortKey(bean.getClass());
                }
                return 0;
            }

            @Override
            public int compare(BeanConfig first, BeanConfig second) {
                return compareEntries(first, second);
            }
        });
    }

    public List<BeanConfig> buildActions(ProjectFile projectFile) {
        ArrayList<BeanConfig> actions = new ArrayList<>();
        addActions(actions, projectFile);
        return actions;
    }
}
