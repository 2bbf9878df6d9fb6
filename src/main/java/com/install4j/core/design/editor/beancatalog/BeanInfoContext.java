package com.install4j.core.design.editor.beancatalog;

/**
 * Where design-time bean infos are used, for example the view that edits an application's beans.
 */
public interface BeanInfoContext {
}
