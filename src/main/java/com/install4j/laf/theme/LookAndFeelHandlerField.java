/*
 * Setting field for the look-and-feel handler class name, stored in the config through the
 * supplier on each access. Its getValue offers classes that implement the handler interface and
 * returns the chosen class name, or null when no entry comes back.
 */
package com.install4j.laf.theme;

import com.welneria.internal.classpath.ClassMatcher;
import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.api.laf.LookAndFeelHandler;
import com.install4j.gui.ProjectContext;
import com.install4j.config.LookAndFeelConfig;
import com.install4j.customcode.entry.ClassListDialog;
import com.install4j.ide.gui.steps.AbstractSettingField;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LookAndFeelHandlerField extends AbstractSettingField {
    public static final String LOOK_AND_FEEL_FIELD_NAME = "lookAndFeelHandlerTextField";
    /**
     * A single matcher, for classes implementing the handler interface, shared by every field
     * instance.
     */
    private static final List<ClassMatcher<LookAndFeelHandler>> HANDLER_TYPES = Collections.singletonList(ClassMatcher.of(LookAndFeelHandler.class, ClassMatcher.Kind.INTERFACE));

    private ClassListDialog handlerChooser;

    public LookAndFeelHandlerField(ProjectContext context, ViewSelectorItem parent, Supplier<LookAndFeelConfig> config) {
        super(context, parent, null, LOOK_AND_FEEL_FIELD_NAME, () -> config.get().getLookAndFeelHandlerClassName(),
                val -> config.get().setLookAndFeelHandlerClassName(val));
    }

    @Override
    protected @Nullable String getValue() {
        // The dialog is built lazily on the first call and reused, so its parent is whichever
        // window was active at that first moment.
        if (handlerChooser == null) {
            handlerChooser = new ClassListDialog(WindowUtil.getActiveWindow(),
                    getProject(),
                    HANDLER_TYPES);
        }
        ClassEntry classpathEntry = handlerChooser.refreshEntries("Select Look And Feel Handler Class");
        // Returns the class name, not the resource path as the theme fields do.
        return classpathEntry != null ? classpathEntry.getClassName() : null;
    }

    @NotNull
    @Override
    protected String getErrorMessage() {
        return "Please enter a Look and Feel handler class.";
    }
}
