package com.install4j.config.media;

import com.welneria.internal.util.XmlUtil;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ExecutableArchitecture;

import org.jdom2.Element;

/**
 * Common interface for Windows media sets that select a target architecture.
 */
public interface ArchitectureAware {
    @XsdDoc("Target CPU architecture for the produced Windows installer or archive. Selects which JRE flavor is bundled.")
    String ARCHITECTURE_KEY = "architecture";

    @XsdDoc("Legacy 32/64-bit selector kept for back-compat reads. Superseded by the architecture attribute.")
    String JRE_BIT_TYPE_KEY = "jreBitType";

    ExecutableArchitecture getArchitecture();

    void setArchitecture(ExecutableArchitecture architecture);

    // the legacy attribute is only used as fallback when the architecture attribute is missing
    default ExecutableArchitecture readArchitecture(Element element) {
        // The inner read runs first and supplies the outer fallback. Architecture wins, then
        // jreBitType, then the current getArchitecture() value, so implementers must set that
        // field before loading.
        return XmlUtil.readEnum(element, ARCHITECTURE_KEY, XmlUtil.readEnum(element, JRE_BIT_TYPE_KEY, getArchitecture()));
    }
}
