/*
 * Binds a theme field to the config's custom light theme name, reading through the supplier on
 * each access; isDarkMode returning false limits its chooser to themes whose dark flag is false.
 */
package com.install4j.laf.theme;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.gui.ProjectContext;
import com.install4j.config.LookAndFeelConfig;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class LightThemeField extends ThemeField {
    public LightThemeField(ProjectContext context, ViewSelectorItem parent, String fieldId, @NotNull Supplier<LookAndFeelConfig> config) {
        super(context, parent, "IntelliJ light theme class", fieldId, () -> config.get().getCustomLightThemeName(),
                val -> config.get().setCustomLightThemeName(val));
    }

    @Override
    protected boolean isDarkMode() {
        return false;
    }
}
