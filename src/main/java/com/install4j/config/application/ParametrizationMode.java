/*
 * Modes that decide from a property name and a configured name list whether a property is exposed
 * for external parametrization. Each constant supplies its own isExposed rule; xmlValue is the
 * form used in XML and displayName the one returned by toString. Example with names [a]: ALL
 * exposes a and b, INCLUDE only a, EXCLUDE only b. An empty list makes INCLUDE expose nothing and
 * EXCLUDE everything, while ALL never consults the list.
 */
package com.install4j.config.application;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

import java.util.List;

public enum ParametrizationMode implements XMLEnum {
    @XsdDoc("All bean properties are exposed for external parametrization.")
    ALL("All properties", "all") {
        @Override
        public boolean isExposed(String propertyName, List<String> propertyNames) {
            return true;
        }

        @Override
        public Enum[] getXMLEnums() {
            return super.getValues();
        }
    },
    @XsdDoc("Only the property names listed in the configuration are exposed.")
    INCLUDE("Include selected properties", "include") {
        @Override
        public boolean isExposed(String propertyName, List<String> propertyNames) {
            return propertyNames.contains(propertyName);
        }

        @Override
        public Enum[] getXMLEnums() {
            return super.getValues();
        }
    },
    @XsdDoc("All properties except the listed ones are exposed.")
    EXCLUDE("Exclude selected properties", "exclude") {
        @Override
        public boolean isExposed(String propertyName, List<String> propertyNames) {
            return !propertyNames.contains(propertyName);
        }

        @Override
        public Enum[] getXMLEnums() {
            return super.getValues();
        }
    };

    private final String xmlValue;
    private final String displayName;

    public abstract boolean isExposed(String str, List<String> list);

    ParametrizationMode(String displayName, String xmlValue) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
    }

    /**
     * True for INCLUDE and EXCLUDE, the two modes whose result depends on the name list.
     */
    public boolean isRestricted() {
        return this != ALL;
    }

    @Override
    public String getXMLValue() {
        return this.xmlValue;
    }

    /**
     * Each constant's getXMLEnums override calls this, so all of them return the same values()
     * array contents as the enum-level method.
     */
    public ParametrizationMode[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return this.displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
