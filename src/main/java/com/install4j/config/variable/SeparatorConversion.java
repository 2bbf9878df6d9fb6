/*
 * Chooses how file and path separators in a variable value are rewritten: left unchanged,
 * converted for the JVM running the build, or converted for a given media platform. Each constant
 * supplies its own convert. The two converting constants share convertSeparators and pass it a
 * target file separator and path separator character. label is used as toString and shown to
 * users, and xmlValue is the form stored in project files.
 */
package com.install4j.config.variable;

import com.welneria.internal.text.HtmlContent;
import com.welneria.internal.text.TextJoiner;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.runtime.installer.MediaPlatformType;
import com.welneria.internal.util.StringUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum SeparatorConversion implements XMLEnum {
    /**
     * Returns the value unchanged and ignores the platform argument.
     */
    NONE("Leave as is", "none") {
        @Override
        public String convert(@NotNull String value, @Nullable MediaPlatformType platform) {
            return value;
        }
    },
    @XsdDoc("Convert path/file separators for the build platform (the machine running install4jc).")
    BUILD_PLATFORM("Convert for build platform", "build") {
        @Override
        public String convert(@NotNull String value, @Nullable MediaPlatformType platform) {
            // Uses File.separatorChar and File.pathSeparatorChar of the JVM that runs this code,
            // and ignores the platform argument.
            return convertSeparators(value, File.separatorChar, File.pathSeparatorChar);
        }
    },
    @XsdDoc("Convert separators for each target media's platform when the variable is expanded at install time.")
    TARGET_PLATFORM("Convert for target platform", "target") {
        @Override
        public String convert(@NotNull String value, @Nullable MediaPlatformType platform) {
            // Without a platform there is no target to convert for, so the value is returned
            // unchanged, as DESCRIPTION states.
            if (platform == null) {
                return value;
            }
            return convertSeparators(value, platform.getFileSeparatorChar(), platform.getPathSeparatorChar());
        }
    };

    public static final String SEPARATORS_TITLE = "Separators";

    /**
     * The concatenation embeds TARGET_PLATFORM through its toString, which is its label, so the
     * text shows the same wording as the selection list.
     */
    @HtmlContent
    public static final String DESCRIPTION = "File and path separators can optionally be converted for the <b>build platform</b> where the compiler is running, or, if the compiler variable is used in a media file-specific context, for the <b>target platform</b> of the media file. In this way you do not have to repeatedly use the compiler variables " + TextJoiner.join(List.of("sys.fileSeparator", "sys.pathlistSeparator", "sys.mediaFileSeparator", "sys.mediaPathlistSeparator"), TextJoiner.Conjunction.OR) + ".<p>You can use <b>either Unix-style</b> ('/' and ':') <b>or Windows-style</b> ('\\' and ';') file and path separators in the value, both styles are converted in the same way</p><p>If \"" + SeparatorConversion.TARGET_PLATFORM + "\" is selected and the variable is not used in a media file-specific context, no conversion will be performed.</p>";

    public abstract String convert(@NotNull String value, @Nullable MediaPlatformType platform);

    private final String label;
    private final String xmlValue;

    SeparatorConversion(String label, String xmlValue) {
        this.label = label;
        this.xmlValue = xmlValue;
    }

    @NotNull
    public static String convertSeparators(@NotNull String inputValue, char fileSeparator, char pathSeparator) {
        return StringUtil.transformOutsideVariables(inputValue, str -> str.replace('/', fileSeparator).replace('\\', fileSeparator).replace(':', pathSeparator).replace(';', pathSeparator));
    }

    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * Returns a new array from values(), which getXMLEnums uses to expose every constant for XML
     * mapping.
     */
    public SeparatorConversion[] getValues() {
        return values();
    }

    public String toString() {
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
