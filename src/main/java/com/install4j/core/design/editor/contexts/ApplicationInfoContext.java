package com.install4j.core.design.editor.contexts;

import com.install4j.config.application.ApplicationType;
import com.install4j.core.design.editor.beancatalog.BeanInfoContext;

/**
 * Context of the bean infos of an installer application's beans.
 */
public interface ApplicationInfoContext extends BeanInfoContext {
    /**
     * The type of the application whose beans are edited.
     */
    ApplicationType getCurrentApplicationType();
}
