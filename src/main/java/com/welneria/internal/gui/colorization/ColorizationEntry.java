/*
 * Holds one colorization rule and renders it as markup for a JIDE styled label.
 */
package com.welneria.internal.gui.colorization;

import com.welneria.internal.util.MatchOptions;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;

/**
 * A pattern with its match options and the color given to what it matches.
 */
public class ColorizationEntry {
    private final String pattern;
    private final MatchOptions options;
    private final Color color;

    public ColorizationEntry(String pattern, MatchOptions options, Color color) {
        this.pattern = pattern;
        this.options = options;
        this.color = color;
    }

    public String getPattern() {
        return pattern;
    }

    public MatchOptions getOptions() {
        return options;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Styled text for a StyledLabel: the match type in gray, the pattern in bold, and the
     * exclusion and case options in gray.
     */
    public String getDisplayText() {
        // For an exclude, case-insensitive rule with pattern abc the result is "{not:f:gray}
        // {TYPE:f:gray} {abc:b} {(ignore case):f:gray}", where TYPE is the match type's string
        // form.
        StringBuilder text = new StringBuilder();
        if (options.isExclude()) {
            text.append("{not:f:gray} ");
        }
        text.append("{").append(options.getMatchType()).append(":f:gray} {")
                .append(StyledLabelBuilder.parseToVoidStyledTextConfusion(pattern)).append(":b}");
        if (!options.isCaseSensitive()) {
            text.append(" {(ignore case):f:gray}");
        }
        return text.toString();
    }
}
