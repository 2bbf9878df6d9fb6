/*
 * Overrides the inherited copy only to narrow its return type to this class.
 */
package com.welneria.internal.util;

/**
 * An XML bean that is not part of a project.
 */
public abstract class XmlElementBean extends XmlConfigBean {
    @Override
    public XmlElementBean duplicate() {
        return (XmlElementBean) super.duplicate();
    }
}
