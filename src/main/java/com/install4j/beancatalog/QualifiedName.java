/*
 * Pairs a style config with an optional prefix and builds a qualified widget style id from them.
 */
package com.install4j.beancatalog;

import com.install4j.config.application.StyleConfig;
import org.jetbrains.annotations.Nullable;

public class QualifiedName {

    private StyleConfig config;

    @Nullable
    private String prefix;

    public QualifiedName(StyleConfig config, @Nullable String prefix) {
        this.config = config;
        this.prefix = prefix;
    }

    public StyleConfig getConfig() {
        return config;
    }

    @Nullable
    public String getPrefix() {
        return prefix;
    }

    public String getQualifiedName() {
        String styleId = config.getWidgetStyleId();
        // An empty style id yields an empty result even with a prefix; otherwise prefix p and id s
        // give "p:s", or just "s" with no prefix.
        if (styleId.isEmpty()) {
            return "";
        }
        return prefix == null ? styleId : prefix + ":" + styleId;
    }

}
