package com.install4j.config.macos;

import com.welneria.internal.gui.StyledLabelUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdPolymorphicBase;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.NamedElement;

@XsdComplexType
@XsdPolymorphicBase
public abstract class TopLevelItem extends NamedElement {

    protected TopLevelItem(ProjectFile projectFile, String tagName) {
        super(projectFile, tagName);
    }

    /**
     * When resolved and wrapped in quotes, the quotes are removed. The length check matters: a
     * lone quote has length 1 and both starts and ends with a quote, and substring(1, 0) would
     * throw.
     */
    @Override
    public String getName(boolean resolve) {
        String result = super.getName(resolve);
        if (resolve && result.startsWith("\"") && result.endsWith("\"") && result.length() > 1) {
            // strip the surrounding quotes
            return result.substring(1, result.length() - 1);
        }
        return result;
    }

    /**
     * A blank name is wrapped in quotes so it stays visible. Any other name is escaped for the
     * styled label markup.
     */
    @Override
    public String toString() {
        String result = super.toString();
        if (result.trim().isEmpty()) {
            return "\"" + result + "\"";
        } else {
            return StyledLabelUtil.escape(result);
        }
    }
}
