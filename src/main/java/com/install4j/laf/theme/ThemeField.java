/*
 * Base for the light and dark theme fields. Its getValue opens a theme chooser and yields the
 * chosen resource path, while subclasses decide through isDarkMode which themes the chooser lists.
 */
package com.install4j.laf.theme;

import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.gui.ProjectContext;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueSetter;
import com.install4j.ide.gui.steps.AbstractSettingField;

import org.jetbrains.annotations.NotNull;

public abstract class ThemeField extends AbstractSettingField {

    private IntelliJThemeChooser chooser;

    public ThemeField(ProjectContext context, ViewSelectorItem parent, String label, String fieldId, @NotNull ValueGetter<String> getter, @NotNull ValueSetter<String> setter) {
        super(context, parent, label, fieldId, getter, setter);
    }

    @Override
    protected String getValue() {
        // Created on first use and then reused, so isDarkMode and the active window are read only
        // once; later calls keep that first window and the chooser's label cache.
        if (chooser == null) {
            chooser = new IntelliJThemeChooser(getProject(), isDarkMode(), WindowUtil.getActiveWindow());
        }
        ClassEntry classpathEntry = chooser.onShown();
        return classpathEntry != null ? classpathEntry.getPath() : null;
    }

    protected abstract boolean isDarkMode();

    @NotNull
    @Override
    protected String getErrorMessage() {
        return "Please choose a theme.";
    }

}
