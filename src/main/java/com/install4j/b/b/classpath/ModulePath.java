/*
 * A class-path style list stored as a modulePath element, with a join method that renders its
 * entries as one module-path string.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

/**
 * Module-path entries, stored in the {@code modulePath} element.
 */
@XsdComplexType
public class ModulePath extends ClassPathList {
    @XsdElementName
    @XsdDoc(
            value = "Module-path entries; required when mainMode=\"module\" "
                    + "or any modular jars are involved. Min Java version 9. "
                    + "\u2192 doc/wizard.md (Java invocation)",
            product = "exe4j"
    )
    public static final String MODULE_PATH = "modulePath";

    public ModulePath(ProjectFile projectFile) {
        super(projectFile);
    }

    @Override
    protected String getTagName() {
        return "modulePath";
    }

    /**
     * The locations of all entries, compiler variables expanded, joined by the separator.
     */
    public String join(String separator) {
        StringBuilder sb = new StringBuilder();
        // Only PathEntry items contribute, and the separator goes only between them: "lib/a.jar"
        // and "lib/b.jar" joined with ";" give "lib/a.jar;lib/b.jar", and an empty list gives "".
        for (Object entry : getExpandedEntries(true)) {
            if (entry instanceof PathEntry) {
                if (!sb.isEmpty()) {
                    sb.append(separator);
                }
                sb.append(((PathEntry) entry).resolveLocation(true));
            }
        }
        return sb.toString();
    }
}
