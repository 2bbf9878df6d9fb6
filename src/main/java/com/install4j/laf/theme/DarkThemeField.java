/*
 * Binds a theme field to the config's custom dark theme name, reading through the supplier on each
 * access; isDarkMode returning true limits its chooser to dark themes.
 */
package com.install4j.laf.theme;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.gui.ProjectContext;
import com.install4j.config.LookAndFeelConfig;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class DarkThemeField extends ThemeField {
    public DarkThemeField(ProjectContext context, ViewSelectorItem parent, String fieldId, @NotNull Supplier<LookAndFeelConfig> config) {
        super(context, parent, "IntelliJ dark theme class", fieldId, () -> config.get().getCustomDarkThemeName(),
                val -> config.get().setCustomDarkThemeName(val));
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

}
