/*
 * Concrete classpath list whose only addition is the element name classPathTag; reading, writing,
 * child parsing and compiler-variable expansion all come from ClassPathList through getTagName.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType
public class ClassPath extends ClassPathList {
    @XsdElementName
    @XsdDoc(value = "Ordered list of classpath entries used to launch mainClass. → doc/wizard.md (Java invocation)", product = "exe4j")
    public static final String classPathTag = "classPath";

    public ClassPath(ProjectFile config) {
        super(config);
    }

    @Override
    protected String getTagName() {
        return classPathTag;
    }
}
