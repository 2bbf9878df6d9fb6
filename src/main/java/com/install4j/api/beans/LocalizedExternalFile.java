/*
 * Holds one ExternalFile per language id in a LinkedHashMap, so iteration follows the order
 * languages were put in. Callers fill it through the returned map.
 */
package com.install4j.api.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One external file per language, keyed by language id.
 */
public class LocalizedExternalFile {
    private final Map<String, ExternalFile> languageIdToExternalFile = new LinkedHashMap<>();

    /**
     * The live map; changes to it change this object.
     */
    public Map<String, ExternalFile> getLanguageIdToExternalFile() {
        return languageIdToExternalFile;
    }
}
