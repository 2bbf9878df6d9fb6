/*
 * Static helpers; insertBeanNames rewrites compiler output so that each script class name carries
 * the bean and the screen recorded in its ScriptClassOrigin.
 */
package com.install4j.runtime.installer.helper;

import com.install4j.runtime.installer.config.ScriptClassOrigin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers shared by the installer runtime and the compiler.
 */
public class InstallerUtil {
    private InstallerUtil() {
    }

    /**
     * Follows each generated script class name in the text with the bean and screen it comes from,
     * e.g. "install4j.Script_3:2: ..." becomes "install4j.Script_3 [Run script, screen Welcome]:2: ...".
     */
    public static String insertBeanNames(String text, LinkedHashMap<String, ScriptClassOrigin> origins) {
        // Entries are handled in map order. An entry with no origin or no bean name leaves the
        // text unchanged.
        for (Map.Entry<String, ScriptClassOrigin> entry : origins.entrySet()) {
            ScriptClassOrigin origin = entry.getValue();
            if (origin == null || origin.getBeanName() == null) {
                continue;
            }
            String description = origin.getParentScreen() != null ? origin.getBeanName() + ", screen " + origin.getParentScreen() : origin.getBeanName();
            // Matching "name:" rather than the bare name keeps Script_3 from also changing
            // Script_31. Every occurrence in the text is replaced.
            text = text.replace(entry.getKey() + ":", entry.getKey() + " [" + description + "]:");
        }
        return text;
    }
}
