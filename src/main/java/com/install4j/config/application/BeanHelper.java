/*
 * Wraps one ExternalParametrization for a bean holder and forwards validation, reading and writing
 * of the holder's element, property change listeners and script collection to it. load and save
 * work on the holder's own element, so both must be given the same kind of element for a write and
 * read to match.
 */
package com.install4j.config.application;

import com.install4j.api.beaninfo.BeanValidationException;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

/**
 * Holds the external parametrization of a bean holder and stores it in the holder's element.
 */
public class BeanHelper {
    private final ExternalParametrization externalParametrization;

    public BeanHelper(ProjectFile projectFile) {
        externalParametrization = new ExternalParametrization(projectFile);
    }

    public ExternalParametrization getExternalParametrization() {
        return externalParametrization;
    }

    public void validate() throws BeanValidationException {
        externalParametrization.validate();
    }

    public void load(Element element) {
        externalParametrization.readFrom(element);
    }

    public void save(Element element) {
        externalParametrization.writeTo(element);
    }

    /**
     * Listeners are registered on the parametrization, so they hear only its changes and none of
     * the bean config's.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        externalParametrization.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        externalParametrization.removePropertyChangeListener(l);
    }

    public void collectScripts(BeanConfig.ScriptCollector collector) {
        externalParametrization.addParametrizationTo(collector);
    }
}
