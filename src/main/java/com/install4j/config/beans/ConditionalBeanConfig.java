/*
 * Holds the rollback-barrier flag and exit code of a screen or action in two fields, on top of
 * what StyledElevatedItem keeps. It moves both fields to and from XML attributes of the element
 * after the superclass has handled its own. Callers change them through the accessors, readXml
 * overwrites both fields, and writeXml emits both.
 */
package com.install4j.config.beans;

import com.install4j.api.beans.Bean;
import com.install4j.config.application.StyledElevatedItem;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * A screen or action: besides its condition it can be a rollback barrier, so that a failure after
 * it does not roll back what ran before. The exit code is the one the installer ends with when it
 * is rolled back up to the barrier.
 */
public abstract class ConditionalBeanConfig<T extends Bean> extends StyledElevatedItem<T> {
    private static final String ROLLBACK_BARRIER_ATTRIBUTE = "rollbackBarrier";
    private static final String ROLLBACK_BARRIER_EXIT_CODE_ATTRIBUTE = "rollbackBarrierExitCode";

    private boolean rollbackBarrier;
    private int rollbackBarrierExitCode;

    protected ConditionalBeanConfig(ProjectFile projectFile, T bean, String elementName) {
        super(projectFile, bean, elementName);
    }

    protected ConditionalBeanConfig(ProjectFile projectFile, String elementName) {
        super(projectFile, elementName);
    }

    public boolean getRollbackBarrier() {
        return rollbackBarrier;
    }

    public void setRollbackBarrier(boolean rollbackBarrier) {
        this.rollbackBarrier = rollbackBarrier;
    }

    public int getRollbackBarrierExitCode() {
        return rollbackBarrierExitCode;
    }

    public void setRollbackBarrierExitCode(int rollbackBarrierExitCode) {
        this.rollbackBarrierExitCode = rollbackBarrierExitCode;
    }

    @Override
    public void readXml(Element element) {
        // The superclass reads its attributes first; the two fields below only add to what it
        // restores.
        super.readXml(element);
        // A missing attribute yields false and 0. These are the same defaults that writeXml
        // passes, so a round trip restores an element that was written with default values.
        rollbackBarrier = readBooleanAttribute(element, ROLLBACK_BARRIER_ATTRIBUTE, false);
        rollbackBarrierExitCode = readIntAttribute(element, ROLLBACK_BARRIER_EXIT_CODE_ATTRIBUTE, 0);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // The last argument is the default for each attribute and matches the one readXml uses.
        writeAttribute(element, ROLLBACK_BARRIER_ATTRIBUTE, rollbackBarrier, false);
        writeAttribute(element, ROLLBACK_BARRIER_EXIT_CODE_ATTRIBUTE, rollbackBarrierExitCode, 0);
    }
}
