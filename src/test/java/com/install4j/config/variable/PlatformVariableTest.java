/*
 * Round-trips a platform variable through its XML element to show how per-platform overrides are
 * stored and resolved. write adds one child element to the parent, and read fills a fresh variable
 * from it. getPlatformOrDefaultValue uses a platform value only when that platform's override flag
 * is set, while getPlatformValue returns the stored value regardless.
 */
package com.install4j.config.variable;

import com.install4j.runtime.installer.MediaPlatformType;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PlatformVariableTest {

    @Test
    void platformOverridesSurviveWriteAndRead() {
        PlatformVariable variable = new PlatformVariable(null);
        variable.setName("dir");
        variable.setValue("default");
        variable.setOverridden(MediaPlatformType.WINDOWS, true);
        variable.setPlatformValue(MediaPlatformType.WINDOWS, "C:\\app");
        // UNIX gets a value but no override flag, and the assertions below depend on that
        // difference.
        variable.setPlatformValue(MediaPlatformType.UNIX, "/opt/app");

        Element parent = new Element("variables");
        variable.write(parent);
        Element element = parent.getChild(Variable.ELEMENT_NAME);
        assertEquals("true", element.getAttributeValue("overrideWindows"));
        // values equal to their defaults are left out
        assertNull(element.getAttributeValue("overrideUnix"));

        PlatformVariable read = new PlatformVariable(null);
        read.read(element);
        assertEquals("dir", read.getName());
        assertEquals("C:\\app", read.getPlatformOrDefaultValue(MediaPlatformType.WINDOWS));
        // a stored value is kept but not used without its override
        assertEquals("default", read.getPlatformOrDefaultValue(MediaPlatformType.UNIX));
        assertEquals("/opt/app", read.getPlatformValue(MediaPlatformType.UNIX));
    }
}
