/*
 * Writes an update descriptor XML file with an updateDescriptor root holding baseUrl and one entry
 * element per DescriptorEntry. Each entry carries its fields, its custom attributes and a comment
 * element per language. DescriptorEntry works out its values once at construction from a primary
 * and a secondary AutoUpdateSettings, with the primary winning, and reads release note texts from
 * files. The writer only serializes them. withTargetMediaFileId copies an entry for another media
 * file, and setChecksums fills in checksums and size afterwards.
 */
package com.install4j.compiler;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.FileChecksums.PackedFileInfo;
import com.welneria.internal.util.XmlFormats;
import com.welneria.internal.util.XmlUtil;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.config.ProjectConfig;
import com.install4j.config.component.LanguageSettings;
import com.install4j.config.settings.AutoUpdateSettings;
import com.install4j.config.settings.CustomAttribute;
import com.install4j.config.settings.ReleaseNotesFile;
import com.install4j.b.b.classpath.Language;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;
import com.install4j.runtime.installer.config.update.UpdateDescriptorImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

public class UpdateDescriptorWriter {

    /**
     * Each entry is cast to DescriptorEntry, so other UpdateDescriptorEntry implementations throw
     * ClassCastException. TRIM_FULL_WHITE trims text that is only whitespace.
     */
    public static void writeUpdateDescriptor(UpdateDescriptorImpl updateDescriptor, File outputFile, ProjectConfig projectConfig) throws IOException, BuildException {
        FileOutputStream fos = new FileOutputStream(outputFile);
        Element rootElement = new Element("updateDescriptor");
        XmlUtil.addValue(rootElement, "baseUrl", updateDescriptor.getBaseUrl());
        for (UpdateDescriptorEntry entry : updateDescriptor.getEntries()) {
            Element entryElement = createEntryElement((DescriptorEntry)entry, projectConfig);
            rootElement.addContent(entryElement);
        }
        Format format = XmlFormats.defaultFormat();
        format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
        new XMLOutputter(format).output(new Document(rootElement), fos);
        fos.close();
    }

    private static Element createEntryElement(DescriptorEntry entry, ProjectConfig projectConfig) {
        Element element = new Element("entry");
        XmlUtil.addValue(element, "targetMediaFileId", entry.getTargetMediaFileId());
        XmlUtil.addValue(element, "updatableVersionMin", entry.getUpdatableVersionMin());
        XmlUtil.addValue(element, "updatableVersionMax", entry.getUpdatableVersionMax());
        XmlUtil.addValue(element, "fileName", entry.getFileName());
        XmlUtil.addValue(element, "newVersion", entry.getNewVersion());
        XmlUtil.addValue(element, "newMediaFileId", entry.getNewMediaFileId());
        XmlUtil.addValue(element, "fileSize", entry.getFileSize());
        // md5Sum and sha256Sum are left out when null. The other fields are added without a null
        // check.
        if (entry.getMd5Sum() != null) {
            XmlUtil.addValue(element, "md5Sum", entry.getMd5Sum());
        }
        if (entry.getSha256Sum() != null) {
            XmlUtil.addValue(element, "sha256Sum", entry.getSha256Sum());
        }
        XmlUtil.addValue(element, "bundledJre", entry.getBundledJre());
        XmlUtil.addValue(element, "jreMinVersion", entry.getJreMinVersion());
        XmlUtil.addValue(element, "jreMaxVersion", entry.getJreMaxVersion());
        XmlUtil.addValue(element, "archive", entry.isArchive());
        XmlUtil.addValue(element, "singleBundle", entry.isSingleBundle());
        // Custom attributes become child elements named by the attribute name, placed after the
        // fixed fields.
        for (Map.Entry<String, String> attribute : entry.attributes.entrySet()) {
            XmlUtil.addValue(element, attribute.getKey(), attribute.getValue());
        }
        // The language from getLanguages comes first. A default language with the same id is
        // skipped, so no id gets two comment elements.
        LanguageSettings languageSettings = projectConfig.getTemplates().getLanguageSettings();
        Language principalLanguage = languageSettings.getLanguages();
        addCommentElement(entry, element, principalLanguage);
        for (Language language : languageSettings.createDefaultLanguages()) {
            if (!principalLanguage.getLanguageId().equals(language.getLanguageId())) {
                addCommentElement(entry, element, language);
            }
        }
        return element;
    }

    private static void addCommentElement(DescriptorEntry entry, Element element, Language language) {
        // A comment element is written for every language even when there is no text, and then it
        // carries only the language attribute.
        Element commentElement = new Element("comment");
        commentElement.setAttribute("language", language.getLanguageId());
        String comment = entry.comments.get(language.getLanguageId());
        if (comment != null) {
            commentElement.addContent(comment);
        }
        element.addContent(commentElement);
    }

    public static class DescriptorEntry extends UpdateDescriptorEntryImpl implements Cloneable {
        private Map<String, String> comments;
        private Map<String, String> attributes;

        public DescriptorEntry(String targetMediaFileId, String newMediaFileId, String bundledJre, long fileSize, String fileName, String newVersion, String md5Sum, String sha256Sum, String jreMinVersion, boolean archive, boolean singleBundle, AutoUpdateSettings primary, AutoUpdateSettings secondary, ProjectConfig projectConfig) throws IOException {
            // The min and max updatable versions are chosen by pickValue from the two settings
            // objects.
            super(targetMediaFileId, newMediaFileId, bundledJre, fileSize, fileName, newVersion, md5Sum, sha256Sum, jreMinVersion, archive, singleBundle,
                    pickValue(primary.isUseMinUpdatableVersion(), primary.getMinUpdatableVersionText(true), secondary.isUseMinUpdatableVersion(), secondary.getMinUpdatableVersionText(true)),
                    pickValue(primary.isUseMaxUpdatableVersion(), primary.getMaxUpdatableVersionText(true), secondary.isUseMaxUpdatableVersion(), secondary.getMaxUpdatableVersionText(true))
            );
            comments = buildComments(primary, secondary, projectConfig);
            attributes = buildAttributes(primary, secondary);
        }

        // An active primary value wins over an active secondary value
        private static String pickValue(boolean primaryActive, String primaryValue, boolean secondaryActive, String secondaryValue) {
            // With neither active the result is an empty string. For example, primary inactive and
            // secondary active with "2.0" gives "2.0", and both active gives the primary value.
            String value = "";
            if (secondaryActive) {
                value = secondaryValue;
            }
            if (primaryActive) {
                value = primaryValue;
            }
            return value;
        }

        private Map<String, String> buildComments(AutoUpdateSettings primary, AutoUpdateSettings secondary, ProjectConfig projectConfig) throws IOException {
            LanguageSettings languageSettings = projectConfig.getTemplates().getLanguageSettings();

            // Keys keep insertion order, starting with the getLanguages language. A default
            // language with the same id only repeats the same lookup.
            Map<String, String> result = new LinkedHashMap<>();
            putComment(languageSettings.getLanguages(), result, primary, secondary);
            for (Language language : languageSettings.createDefaultLanguages()) {
                putComment(language, result, primary, secondary);
            }
            return result;
        }

        private void putComment(Language language, Map<String, String> result, AutoUpdateSettings primary, AutoUpdateSettings secondary) throws IOException {
            String languageId = language.getLanguageId();
            // For each language, a primary release notes file wins and the secondary one is only a
            // fallback.
            ReleaseNotesFile comment = primary.findCommentFile(languageId);
            if (comment == null) {
                comment = secondary.findCommentFile(languageId);
            }
            if (comment != null) {
                // The file is resolved through resolveAgainst(".") and LauncherFiles.resolveFile.
                // Null or empty text adds no entry, so the writer's comment element stays empty.
                String commentText = FileUtil.readText(LauncherFiles.resolveFile(comment.resolveAgainst("."), comment));
                if (commentText != null && !commentText.isEmpty()) {
                    result.put(languageId, commentText);
                }
            }
        }

        // Primary attributes are put last so that they override secondary ones
        private Map<String, String> buildAttributes(AutoUpdateSettings primary, AutoUpdateSettings secondary) {
            // For example, secondary a=1, b=2 and primary a=3 give a=3, b=2, with a keeping its
            // first position in the LinkedHashMap.
            Map<String, String> result = new LinkedHashMap<>();
            putAttributes(result, secondary);
            putAttributes(result, primary);
            return result;
        }

        private void putAttributes(Map<String, String> result, AutoUpdateSettings settings) {
            for (CustomAttribute customAttribute : settings.getCustomAttributes()) {
                result.put(customAttribute.getName(), customAttribute.getValueText(true));
            }
        }

        /**
         * Returns a copy whose target media file id is replaced, leaving this entry unchanged.
         * Returns null if cloning is refused.
         */
        public DescriptorEntry withTargetMediaFileId(String targetMediaFileId) {
            try {
                DescriptorEntry result = (DescriptorEntry) super.clone();
                result.setTargetMediaFileId(targetMediaFileId);
                return result;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Null checksums in packedFileInfo keep the current values, while the file size is always
         * replaced.
         */
        public void setChecksums(@NotNull PackedFileInfo packedFileInfo, long fileSize) {
            if (packedFileInfo.getMd5() != null) {
                this.md5Sum = packedFileInfo.getMd5();
            }
            if (packedFileInfo.getSha256() != null) {
                this.sha256Sum = packedFileInfo.getSha256();
            }
            this.fileSize = fileSize;
        }
    }
}
