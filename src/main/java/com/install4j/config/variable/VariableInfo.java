/*
 * Gives the name, HTML description and category of a variable to code that builds placeholders and
 * lookup calls, such as VariableKind.
 */
package com.install4j.config.variable;

import com.welneria.internal.text.HtmlContent;

public interface VariableInfo {
    String getName();
    @HtmlContent
    String getDescription();
    String getCategory();
}
