/*
 * Renders a LocalizedExternalFile as text for a property grid, one line per language. Conversion
 * from text is not supported: supportFromString returns false and fromString returns null.
 */
package com.install4j.c.d.e.j.localizedfile;

import com.install4j.api.beans.ExternalFile;
import com.install4j.api.beans.LocalizedExternalFile;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

import java.util.Map;

public class LocalizedExternalFileConverter implements ObjectConverter {

    @Override
    public boolean supportFromString(String paramString, ConverterContext paramConverterContext) {
        return false;
    }

    @Override
    public Object fromString(String paramString, ConverterContext paramConverterContext) {
        return null;
    }

    @Override
    public boolean supportToString(Object object, ConverterContext paramConverterContext) {
        return true;
    }

    @Override
    public String toString(Object object, ConverterContext paramConverterContext) {
        LocalizedExternalFile localizedExternalFile = (LocalizedExternalFile) object;
        // Null renders as an empty string, and an empty map renders as "[No files defined]".
        if (localizedExternalFile == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Map<String, ExternalFile> map = localizedExternalFile.getLanguageIdToExternalFile();
        if (map.isEmpty()) {
            builder.append("[No files defined]");
        } else {
            for (Map.Entry<String, ExternalFile> entry : map.entrySet()) {
                String languageId = entry.getKey();
                LanguageRegistry.Language language = LanguageRegistry.getInstance().getLanguage(languageId);
                if (language == null) {
                    builder.append(languageId);
                } else {
                    builder.append(language.getName());
                }
                builder.append(" => ");
                builder.append(entry.getValue());
                builder.append("\n");
            }
        }
        return builder.toString();
    }
}
