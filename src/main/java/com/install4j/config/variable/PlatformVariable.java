/*
 * Extends a variable with optional values for each media platform, stored as two attributes per
 * MediaPlatformType: a boolean override flag and a value. getPlatformOrDefaultValue returns the
 * platform value only when that platform's flag is set and falls back to the shared value
 * otherwise. writeChildren and readChildren walk every MediaPlatformType, building attribute names
 * from a prefix and the platform's XML value. forPlatform wraps the variable in a read-only inner
 * view whose getValue is the effective value for one platform. VariableList uses these views to
 * give a platform-specific variable list.
 */
package com.install4j.config.variable;

import com.welneria.internal.util.TextUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdEnumAttributes;
import com.welneria.xsdgen.api.XsdEnumAttributesContainer;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.MediaPlatformType;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XsdEnumAttributesContainer({
        @XsdEnumAttributes(enumClass = MediaPlatformType.class, prefix = "override", type = "xs:boolean", defaultValue = "false", documentation = "When true, the matching value attribute replaces the variable's value when building media sets for that platform."),
        @XsdEnumAttributes(enumClass = MediaPlatformType.class, prefix = "value", documentation = "Platform-specific override of the variable's value. Effective only when the matching override flag is true.")
})
@XsdComplexType
public class PlatformVariable extends Variable {
    private static final String OVERRIDE_PREFIX = "override";
    private static final String VALUE_PREFIX = "value";

    // Platforms whose override flag is on. A value can be stored for a platform that is not in
    // this set, and it then stays unused until the flag is turned on.
    private Set<MediaPlatformType> overriddenPlatforms = new HashSet<MediaPlatformType>();
    // Per-platform values. A platform missing from the map reads as "" through getPlatformValue,
    // but writeChildren skips it completely.
    private Map<MediaPlatformType, String> platformValues = new EnumMap<MediaPlatformType, String>(MediaPlatformType.class);

    public PlatformVariable(ProjectFile config) {
        super(config);
    }

    // With the flag on, this returns the platform value even if none was ever stored, which gives
    // "" rather than the shared value.
    public String getPlatformOrDefaultValue(MediaPlatformType platformType) {
        if (overriddenPlatforms.contains(platformType)) return getPlatformValue(platformType);
        return getValue();
    }

    public boolean isOverridden(MediaPlatformType platformType) {
        return overriddenPlatforms.contains(platformType);
    }

    // The event's old value is taken before the set changes and uses the per-platform override
    // attribute name as its property name.
    public void setOverridden(MediaPlatformType platformType, boolean isOverridden) {
        boolean oldValue = overriddenPlatforms.contains(platformType);
        firePropertyChange(getOverrideAttributeName(platformType), oldValue, isOverridden);
        if (isOverridden) {
            overriddenPlatforms.add(platformType);
        } else {
            overriddenPlatforms.remove(platformType);
        }
    }

    // Returns "" for a platform with no stored value, so callers never get null from it.
    public String getPlatformValue(MediaPlatformType platformType) {
        return platformValues.getOrDefault(platformType, "");
    }

    // A null overrideValue is stored as given. getPlatformValue then returns null, because
    // getOrDefault only falls back when no mapping exists.
    public void setPlatformValue(MediaPlatformType platformType, String overrideValue) {
        String oldValue = getPlatformValue(platformType);
        firePropertyChange(getValueAttributeName(platformType), oldValue, overrideValue);
        platformValues.put(platformType, overrideValue);
    }

    @Override
    protected void writeChildren(Element tag) {
        super.writeChildren(tag);
        // Runs once for each platform: the flag attribute always goes to writeAttribute with false
        // as its default, and the value attribute only for platforms that have an entry in the
        // map.
        for (MediaPlatformType platformType : MediaPlatformType.values()) {
            writeAttribute(tag, getOverrideAttributeName(platformType), overriddenPlatforms.contains(platformType), false);
            String platformValue = platformValues.get(platformType);
            if (platformValue != null) {
                writeAttribute(tag, getValueAttributeName(platformType), platformValue, "");
            }
        }
    }

    @Override
    protected void readChildren(Element tag) {
        // Only adds to the existing set and map, and never clears them, so entries already in
        // memory stay when the tag does not mention them.
        super.readChildren(tag);
        for (MediaPlatformType platformType : MediaPlatformType.values()) {
            if (readBooleanAttribute(tag, getOverrideAttributeName(platformType), false)) {
                overriddenPlatforms.add(platformType);
            }
            // A null default is used here, unlike the "" used elsewhere, so a missing attribute
            // leaves the map without an entry and is written back without a value attribute.
            String platformValue = readStringAttribute(tag, getValueAttributeName(platformType), (String)null);
            if (platformValue != null) {
                platformValues.put(platformType, platformValue);
            }
        }
    }

    @NotNull
    private String getOverrideAttributeName(MediaPlatformType platformType) {
        return buildAttributeName(OVERRIDE_PREFIX, platformType);
    }

    @NotNull
    private String getValueAttributeName(MediaPlatformType platformType) {
        return buildAttributeName(VALUE_PREFIX, platformType);
    }

    @NotNull
    private String buildAttributeName(String prefix, MediaPlatformType platformType) {
        return prefix + TextUtil.capitalize(platformType.getXMLValue());
    }

    // A null platform returns this variable itself. Any other platform gets a new view on each
    // call, so views are not cached or shared.
    public Variable forPlatform(@Nullable MediaPlatformType platformType) {
        if (platformType == null) return this;
        return new PlatformVariableView(getConfig(), platformType);
    }

    // Read-only view that reports the value effective for one platform
    private class PlatformVariableView extends Variable {

        private final MediaPlatformType platform;

        /**
         * The config is handed to Variable's constructor. Because shouldRegisterName returns
         * false, that constructor does not call setName on the view.
         */
        public PlatformVariableView(ProjectFile config, @NotNull MediaPlatformType platformType) {
            super(config);
            this.platform = platformType;
        }

        /**
         * Called from Variable's constructor before platform is assigned. It must not read fields,
         * and here it returns a constant.
         */
        @Override
        protected boolean shouldRegisterName() {
            return false;
        }

        /**
         * Delegates to the enclosing variable on every call, so the view shows later changes to
         * the flags, the platform values and the shared value.
         */
        @Override
        public String getValue() {
            return getPlatformOrDefaultValue(platform);
        }

        /**
         * Every setter on the view throws UnsupportedOperationException, so changes must go
         * through the enclosing PlatformVariable.
         */
        @Override
        public void setValue(String value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isHidden() {
            return PlatformVariable.this.isHidden();
        }

        @Override
        public void setHidden(boolean hidden) {
            throw new UnsupportedOperationException();
        }

        /**
         * The view's own name is never set, so its name, description and category are read from
         * the enclosing variable.
         */
        @Override
        public String getName() {
            return PlatformVariable.this.getName();
        }

        @Override
        public void setName(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDescription() {
            return PlatformVariable.this.getDescription();
        }

        @Override
        public void setDescription(String description) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getCategory() {
            return PlatformVariable.this.getCategory();
        }

        @Override
        public void setCategory(String category) {
            throw new UnsupportedOperationException();
        }

    }

}
